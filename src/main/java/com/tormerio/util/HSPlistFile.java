/*
 * Reads and writes XML property lists (plist) as nested Java maps and lists on Android. The load
 * methods choose a source: an archived file or a plain .plist in the app's private storage, or an
 * app asset. They unwrap archived data through HSPlistArchive and pass the stream to parserStream,
 * which builds HashMap, ArrayList, String, Integer, Float, Boolean and Date values. Saving runs
 * the other way: convertHashMapToString walks the map recursively through the saveXmlNode
 * overloads into one XML string, and saveMapToPlist writes that string to a private file. The file
 * methods need HSContext.context to be set first, and most failures are printed and reported as
 * null or false.
 */
package com.tormerio.util;

import android.content.Context;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class HSPlistFile {

	/**
	 * Serializes the whole map first, so no file is opened when serialization fails, then writes
	 * the text to filename + ".plist" in private storage. Returns true only when the write call
	 * completes; null data, a null string or an open failure all give false.
	 */
	public static boolean saveMapToPlist(Map data, String filename) {
		boolean ret = false;

		if ( data != null ) {
			String plistPath = filename + ".plist";
			OutputStream outputStream = null;

			OutputStreamWriter writer = null;
			String str = convertHashMapToString(data);
			if ( str == null ) {
				return ret;
			}
			try {
				// MODE_PRIVATE replaces any existing file of that name rather than appending to
				// it.
				outputStream = HSContext.context.openFileOutput(plistPath, Context.MODE_PRIVATE);
			} catch ( FileNotFoundException e ) {
				e.printStackTrace();
				return ret;
			}
			writer = new OutputStreamWriter(outputStream);

			try {
				writer.write(str);
				ret = true;
			} catch ( IOException e ) {
				e.printStackTrace();
			}catch ( RuntimeException e ) {
				e.printStackTrace();
			}finally {
				// Closing the writer flushes its buffered text into outputStream; without this the
				// file could be left short even though ret is already true.
				if ( writer != null ) {
					try {
						writer.close();
					} catch ( IOException e ) {
						e.printStackTrace();
					}
				}

				if ( outputStream != null ) {
					try {
						outputStream.close();
					} catch ( IOException e ) {
						e.printStackTrace();
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Reads only from the app's assets and ignores any copy in private storage. When HSFileManager
	 * marks the name as archived, the stream is unwrapped before parsing; an unwrap error or a
	 * failed parse yields null.
	 */
	public static Map readDataFromFileWithAssets(String filepath) {
		Map map = null;

		boolean isarchive = HSFileManager.isSaveToArchiveFile(filepath);

		InputStream inputStream = HSFileManager.readFileDataWithAssets(HSContext.context, filepath);

		if ( isarchive ) {
			try {
				inputStream = HSPlistArchive.getUnArchivedStream(inputStream);
			} catch ( UnsupportedEncodingException e ) {
				e.printStackTrace();
				return null;
			}
		}

		map = parserStream(inputStream);
		return map;
	}

	/**
	 * Reads only from private storage, and prefers the archived file over the plain .plist when
	 * the archived one exists.
	 */
	public static Map readDataFromPlistWithFilePath(String filepath) {
		Map map = null;
		InputStream inputStream = null;

		if ( HSFileManager.isArchiveFileExistedWithArchiveFilePath(HSContext.context, filepath) ) {		
			inputStream = HSFileManager.readFileDataWithDataPath(HSFileManager.getArchivePathFilePath(HSContext.context, filepath));

			try {
				inputStream = HSPlistArchive.getUnArchivedStream(inputStream);
			} catch ( UnsupportedEncodingException e ) {
				e.printStackTrace();
			}
		} else {
			inputStream = HSFileManager.readFileDataWithDataPath(HSFileManager.getPlistFilePath(HSContext.context, filepath));
		}

		map = parserStream(inputStream);

		return map;
	}

	/**
	 * Copies a text stream, decoded as UTF-8, into the private file filePath + "." + suffix.
	 * Returns false at once for a null stream or path; in every other case the input stream is
	 * closed before returning, whether the copy succeeds or not.
	 */
	public static boolean saveStreamToPlist(InputStream inputStream, String filePath, String suffix) {
		boolean ret = false;

		if ( inputStream == null || filePath == null ) {
			return ret;
		}

		try {
			FileOutputStream outputStream = HSContext.context.openFileOutput(filePath + "." + suffix, Context.MODE_PRIVATE);
			OutputStreamWriter writer = new OutputStreamWriter(outputStream);

			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
				String line = "";
				while ( ( line = reader.readLine() ) != null ) {
					writer.write(line);
				}
				ret = true;
			} catch ( Exception e ) {
				e.printStackTrace();
			} finally {
				// Flush and close run even after a read error, so lines already read still reach
				// the file; an exception thrown here falls to the outer catch and sets ret back to
				// false.
				writer.flush();
				writer.close();
			}
		} catch ( Exception e ) {
			e.printStackTrace();
			ret = false;
		} finally {
			try {
				inputStream.close();
			} catch ( IOException e ) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	/**
	 * Checks sources in a fixed order: the archived copy in private storage, then the plain .plist
	 * there, then the assets. A file saved at runtime therefore shadows a bundled asset of the
	 * same name. The do/while(false) block lets each failure break straight to the null return.
	 */
	public static Map loadDataFromLocalFile(String theFile) {
		Map resultMap = null;

		do {
			if ( theFile == null ) {
				break;
			}

			InputStream inputStream = null;
			//path from data
			
			if ( HSFileManager.isArchiveFileExistedWithArchiveFilePath(HSContext.context, theFile) ) {
				inputStream = HSFileManager.readFileDataWithDataPath(HSFileManager.getArchivePathFilePath(HSContext.context, theFile));
				try {
					inputStream = HSPlistArchive.getUnArchivedStream(inputStream);
				} catch ( UnsupportedEncodingException e ) {
					e.printStackTrace();
					break;
				}
			} else if ( HSFileManager.isPlistFileExistedWithDataPath(HSContext.context, theFile) ) {
				inputStream = HSFileManager.readFileDataWithDataPath(HSFileManager.getPlistFilePath(HSContext.context, theFile));
			} else {
				//readfile from assets
				inputStream = HSFileManager.readFileDataWithAssets(HSContext.context, theFile);
				// Example: if only the asset exists and HSFileManager marks it as archived, the
				// asset stream is unwrapped here and then parsed.
				if ( HSFileManager.isSaveToArchiveFile(theFile) ) {
					try {
						inputStream = HSPlistArchive.getUnArchivedStream(inputStream);
					} catch ( UnsupportedEncodingException e ) {
						e.printStackTrace();
						break;
					}
				}
			}
			resultMap = parserStream(inputStream);
		} while ( false );

		return resultMap;
	}

	/**
	 * Builds a map from plist XML in one pull-parser pass. theMap is the dict being filled and
	 * thearray the array being filled; stack records what to restore when a dict or array closes,
	 * and arraystack restores the outer list after a nested array. Returns null for a null stream
	 * or a parse, I/O or argument error, and closes the stream once parsing has started.
	 */
	public static Map parserStream(InputStream inputStream) {
		// key/value pair being read
		class PlistNode {
			/**
			 * keytag is set only by a <key> start tag; array items never set it, which is how
			 * END_TAG tells a dict entry from an array item.
			 */
			String keytag;
			String key;
			String valuetag;
			Object value;

			void init() {
				keytag = null;
				key = null;
				valuetag = null;
				value = null;
			}
		}

		// enclosing container saved while a nested dict or array is read
		class PlistData {
			/**
			 * data is the map to restore when this container closes; type is the kind of container
			 * just opened, so the top frame tells whether the innermost open container is a dict
			 * or an array.
			 */
			Map data;
			String type;
		}

		// enclosing array saved while a nested array is read
		class PlistArrayData {
			List dataarray;
		}

		Map resultMap = null;
		// The root <dict> tag is skipped, so its entries go straight into rootMap.
		Map rootMap = new HashMap();
		PlistNode theNode = null;
		List<PlistData> stack = null;
		List<PlistArrayData> arraystack = null;
		List thearray = null;
		// Counts open arrays only, not dicts; it stays zero anywhere outside an array.
		int nestlevel = 0;
		do {
			if ( inputStream == null ) {
				break;
			}
			
			// Stays false until the first <key> start tag, and until then all start tags, text and
			// end tags are ignored; this skips <plist> and the root <dict>. A root dict with no
			// keys yields an empty map.
			boolean keytag = false;
			XmlPullParserFactory factory = null;
			Map theMap = rootMap;

			try {
				factory = XmlPullParserFactory.newInstance();
			} catch ( XmlPullParserException e ) {
				e.printStackTrace();
				break;
			}

			factory.setNamespaceAware(true);

			XmlPullParser xpp = null;
			try {
				xpp = factory.newPullParser();
			} catch ( XmlPullParserException e ) {
				e.printStackTrace();
				break;
			}

			try {
				// Names dicts met directly inside an array item0, item1 and so on in the array's
				// scratch map; it is reset whenever any array closes.
				int arraynumber = 0;

				arraystack = new ArrayList<PlistArrayData>();
				// An initial empty list, so outerarray is never null when the first array opens.
				thearray = new ArrayList();
				xpp.setInput(inputStream, "utf-8");

				theNode = new PlistNode();
				theNode.init();
				stack = new ArrayList<PlistData>();
				int eventType = xpp.getEventType();

				while ( eventType != XmlPullParser.END_DOCUMENT ) {
					String tag = null;

					switch ( eventType ) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							tag = xpp.getName();

							// tags before the first key are skipped
							if ( keytag == false ) {

								if ( tag.equalsIgnoreCase("key") ) {
									keytag = true;
								} else {
									break;
								}
							}

							if ( tag.equalsIgnoreCase("key") ) {
								theNode.keytag = tag;
							} else if ( tag.equalsIgnoreCase("dict") ) {
								// Outside any array, a nested dict is stored in the current map
								// under the key just read, and the current map is pushed so it can
								// be restored at </dict>.
								if ( nestlevel == 0 ) {
									Map newMap = new HashMap();
									
									theMap.put(theNode.key, newMap);
									PlistData data = new PlistData();
									data.data = theMap;
									data.type = "dict";

									stack.add(data);
									theNode = new PlistNode();
									theNode.init();
									theMap = newMap;
								} else {
									PlistData lastdata = new PlistData();

									lastdata = stack.get(stack.size() - 1);

									// A dict directly inside an array is parked in the scratch map
									// under itemN; it is added to thearray only when the dict
									// closes.
									if ( lastdata.type.equalsIgnoreCase("array") ) {
										Map newMap = new HashMap();

										theMap.put("item" + arraynumber, newMap);
										arraynumber++;
										PlistData data = new PlistData();
										data.data = theMap;
										data.type = "dict";
										stack.add(data);
										theNode = new PlistNode();
										theNode.init();
										theMap = newMap;
									} else {
										Map newMap = new HashMap();

										theMap.put(theNode.key, newMap);
										PlistData data = new PlistData();
										data.data = theMap;
										data.type = "dict";

										stack.add(data);
										theNode = new PlistNode();
										theNode.init();
										theMap = newMap;
									}
								}
							} else if ( tag.equalsIgnoreCase("array") ) {
								// A top-level array has no outer list to restore, so only arrays
								// opened inside an array context save thearray.
								if ( nestlevel > 0 ) {
									PlistArrayData arraydata = new PlistArrayData();

									arraydata.dataarray = thearray;
									arraystack.add(arraydata);
								}
								List outerarray = thearray;
								thearray = new ArrayList();
								// An array directly inside an array is appended to the outer list;
								// otherwise it goes under the current key, which also covers an
								// array in a dict that sits inside an array.
								if ( nestlevel > 0 && stack.get(stack.size() - 1).type.equalsIgnoreCase("array") ) {
									outerarray.add(thearray);
								} else {
									theMap.put(theNode.key, thearray);
								}
								PlistData data = new PlistData();

								data.data = theMap;
								data.type = "array";
								stack.add(data);
								// While an array is open, theMap is a throwaway map, so array
								// items never reach the enclosing dict by key; the pushed frame
								// restores the real map at </array>.
								theMap = new HashMap();
								theNode = new PlistNode();
								theNode.init();
								nestlevel++;
							} else {
								// Any other tag is a value type such as string, integer, real,
								// date, true or false, and its text arrives in the next TEXT
								// event.
								theNode.valuetag = xpp.getName();
							}
							break;
						case XmlPullParser.TEXT:
							// Whitespace between tags also arrives here; it is dropped because the
							// key or value is already filled, or because no tag is waiting for
							// text.
							if ( keytag == true ) {
								if ( theNode.keytag != null && theNode.key == null ) {
									theNode.key = xpp.getText();

								} else if ( theNode.valuetag != null && theNode.value == null ) {
									String text = xpp.getText();

									// Text inside <true> or <false> is read with Boolean.valueOf,
									// so anything other than "true" in any case becomes false;
									// <true/> has no text and is handled at its end tag.
									if ( theNode.valuetag.equalsIgnoreCase("true") || theNode.valuetag.equalsIgnoreCase("false") ) {
										theNode.value = Boolean.valueOf(text);
									} else if ( theNode.valuetag.equalsIgnoreCase("integer") ) {
										try {
											theNode.value = Integer.valueOf(text);
										} catch ( NumberFormatException e ) {
											e.printStackTrace();
											theNode.value = 0;
										}
									} else if ( theNode.valuetag.equalsIgnoreCase("real") ) {
										try {
											theNode.value = Float.valueOf(text);
										} catch ( NumberFormatException e ) {
											e.printStackTrace();
											// The fallback here is the int 0 boxed as an Integer,
											// so a bad real comes back as an Integer, not a Float.
											theNode.value = 0;
										}
									} else if ( theNode.valuetag.equalsIgnoreCase("date") ) {
										try {
											// Only the pattern yyyy-MM-ddTHH:mm:ssZ read as UTC is
											// accepted; any other form is kept as the raw string.
											SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
											sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
											theNode.value = sdf.parse(text);
										} catch ( Exception e ) {
											e.printStackTrace();
											theNode.value = text;
										}
									} else {
										// Other tags, such as string, keep their raw text.
										theNode.value = text;
									}
								}
							}
							break;
						case XmlPullParser.END_TAG:
							if ( keytag == true ) {
								tag = xpp.getName();

								// Closing an array restores the outer list if one was saved,
								// restores the map that was current before the array opened, and
								// pops the array's frame.
								if ( tag.equalsIgnoreCase("array") ) {
									if ( arraystack.size() > 0 ) {

										PlistArrayData arraydata = arraystack.get(arraystack.size() - 1);
										thearray = arraydata.dataarray;

										arraystack.remove(arraystack.size() - 1);
									}
									if ( stack.size() > 0 ) {
										PlistData lastdata = new PlistData();

										lastdata = stack.get(stack.size() - 1);
										theMap = lastdata.data;
										stack.remove(stack.size() - 1);
									}
									nestlevel--;
									arraynumber = 0;
								} else if ( tag.equalsIgnoreCase("dict") ) {
									// Inside an array, closing a dict pops its frame, and if the
									// next frame down is an array the finished dict is appended to
									// thearray. Example: in <array><dict>…</dict></array> the dict
									// is put in the scratch map as item0 when it opens and added
									// to the list here.
									if ( nestlevel > 0 ) {
										PlistData lastdata = new PlistData();

										if ( stack.size() > 0 ) {
											lastdata = stack.remove(stack.size() - 1);

											if ( stack.size() > 0 ) {
												PlistData tlastdata = stack.get(stack.size() - 1);
												String theType = tlastdata.type;

												if ( theType.equalsIgnoreCase("array") ) {
													thearray.add(theMap);
												}
											}
											theMap = lastdata.data;

										}
									} else {

										// Outside arrays, the frame only holds the parent map. The
										// root </dict> finds an empty stack and changes nothing,
										// which leaves theMap at rootMap.
										if ( stack.size() > 0 ) {
											PlistData lastdata = new PlistData();

											lastdata = stack.get(stack.size() - 1);
											theMap = lastdata.data;
											stack.remove(stack.size() - 1);
										}
									}
								}
								else {
									// A dict entry is stored only when its value tag closes;
									// </key> arrives with valuetag still null and is skipped.
									if ( theNode.keytag != null ) {
										if ( theNode.keytag.equalsIgnoreCase("key") ) {
											if ( theNode.valuetag != null ) {
												// begin to add
												if ( theNode.valuetag.equalsIgnoreCase("true") || theNode.valuetag.equalsIgnoreCase("false") ) {
													if ( theNode.value == null ) {
														if ( xpp.getName().equalsIgnoreCase("true") )
															theNode.value = true;
														if ( xpp.getName().equalsIgnoreCase("false") )
															theNode.value = false;
													}
												}
												// An empty value under a key, such as <string/> or
												// an empty <integer/>, is stored as null.
												theMap.put(theNode.key, theNode.value);

												theNode = new PlistNode();
												theNode.init();
											}
										}
									} else if ( theNode.keytag == null && theNode.valuetag != null ) {
										if ( theNode.value == null ) {
											if ( tag.equalsIgnoreCase("true") )
												theNode.value = true;
											else if ( tag.equalsIgnoreCase("false") )
												theNode.value = false;
											else if ( tag.equalsIgnoreCase("string") )
												theNode.value = "";
										}
										if ( nestlevel > 0 && theNode.value != null ) {
											if ( stack.size() > 0 ) {
												PlistData lastdata = stack.get(stack.size() - 1);

												if ( lastdata.type.equalsIgnoreCase("array") == true ) {
													thearray.add(theNode.value);
												}
											}
										}
										theNode = new PlistNode();
										theNode.init();
									}
								}
							}
							break;
					}
					eventType = xpp.next();
				}

				// Every frame saved with an empty stack below it holds rootMap, so the bottom
				// frame's map is always the root. For a balanced document the stack is empty again
				// here and theMap is back at rootMap.
				if ( stack.size() > 0 ) {
					PlistData data = stack.get(0);

					resultMap = data.data;
				} else {
					resultMap = theMap;
				}

			} catch ( XmlPullParserException e ) {
				e.printStackTrace();
				break;
			} catch ( IOException e ) {
				e.printStackTrace();
				break;
			} catch ( UnsupportedOperationException e ) {
				e.printStackTrace();
				break;
			} catch ( IllegalArgumentException e ) {
				e.printStackTrace();
				break;
			} finally {
				if ( inputStream != null ) {
					try {
						inputStream.close();
					} catch ( IOException e ) {
						e.printStackTrace();
					}
				}
			}
		} while ( false );
		return resultMap;
	}

	/**
	 * Wraps the entries of data in a plist root dict, with an XML header declaring UTF-8 and a
	 * plist DOCTYPE. Returns null when the serializer throws, including a ClassCastException from
	 * a value of an unsupported type, and saveMapToPlist then returns false.
	 */
	private static String convertHashMapToString(Map data) {
		XmlSerializer xmlsr = Xml.newSerializer();
		String resultStr = null;
		StringWriter strWriter = new StringWriter();

		try {
			xmlsr.setOutput(strWriter);
			xmlsr.startDocument("UTF-8", true);
			xmlsr.docdecl(" plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\"");
			xmlsr.startTag("", "plist");
			xmlsr.attribute("", "version", "1.0");
			xmlsr.startTag("", "dict");
			saveXmlDate(xmlsr, data);
			xmlsr.endTag("", "dict");
			xmlsr.endTag("", "plist");
			xmlsr.endDocument();
			xmlsr.flush();
		} catch ( IllegalArgumentException e ) {
			e.printStackTrace();
			return resultStr;
		} catch ( IllegalStateException e ) {
			e.printStackTrace();
			return resultStr;
		} catch ( IOException e ) {
			e.printStackTrace();
			return resultStr;
		} catch ( RuntimeException e ) {
			e.printStackTrace();
			return resultStr;
		}
		resultStr = strWriter.toString();
		return resultStr;
	}

	/**
	 * Dispatches each entry on the value's runtime type, and keys must be Strings. Maps must be a
	 * HashMap and lists an ArrayList (or a subclass of either) to be written as dict and array. A
	 * null value is written as an empty <string>, and any other type fails the String cast.
	 */
	private static void saveXmlDate(XmlSerializer xmlsr, Map data) {
		Set<Entry> entrySet = data.entrySet();

		Iterator<Entry> iter = entrySet.iterator();

		while ( iter.hasNext() ) {
			Entry entry = iter.next();

			Object key = entry.getKey();
			Object val = entry.getValue();

			if ( val instanceof Boolean ) {
				saveXmlNode(xmlsr, (String) key, (Boolean) val);
			} else if ( val instanceof Float ) {
				saveXmlNode(xmlsr, (String) key, (Float) val);
			} else if ( val instanceof Integer ) {
				// key=> Integer value
				saveXmlNode(xmlsr, (String) key, (Integer) val);
			} else if ( val instanceof Date ) {
				saveXmlNode(xmlsr, (String) key, (Date) val);
			} else if ( val instanceof HashMap ) {
				saveXmlNode(xmlsr, (String) key, (HashMap) val);
			} else if ( val instanceof ArrayList ) {
				saveXmlNode(xmlsr, (String) key, (ArrayList) val);
			} else {
				// key=>string value
				saveXmlNode(xmlsr, (String) key, (String) val);
			}
		}
	}

	/**
	 * Writes an empty element named true or false after the key. A null key omits the <key>
	 * element, which is how array items are written.
	 */
	private static void saveXmlNode(XmlSerializer xmlsr, String key, Boolean value) {
		// Serializer errors are printed and swallowed in every saveXmlNode overload, so the caller
		// goes on writing the remaining entries.
		try {
			if ( key != null ) {
				xmlsr.startTag("", "key");
				xmlsr.text(key);
				xmlsr.endTag("", "key");
			}

			xmlsr.startTag("", String.valueOf(value));
			xmlsr.endTag("", String.valueOf(value));
		} catch ( IllegalArgumentException e ) {
			e.printStackTrace();
		} catch ( IllegalStateException e ) {
			e.printStackTrace();
		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Example: 1.5f becomes <real>1.5</real>, which parserStream reads back as a Float.
	 */
	private static void saveXmlNode(XmlSerializer xmlsr, String key, Float value) {
		try {
			if ( key != null ) {
				xmlsr.startTag("", "key");
				xmlsr.text(key);
				xmlsr.endTag("", "key");
			}
			xmlsr.startTag("", "real");
			xmlsr.text(String.valueOf(value));
			xmlsr.endTag("", "real");
		} catch ( IllegalArgumentException e ) {
			e.printStackTrace();
		} catch ( IllegalStateException e ) {
			e.printStackTrace();
		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Example: 42 becomes <integer>42</integer>, which parserStream reads back as an Integer.
	 */
	private static void saveXmlNode(XmlSerializer xmlsr, String key, Integer value) {
		try {
			if ( key != null ) {
				xmlsr.startTag("", "key");
				xmlsr.text(key);
				xmlsr.endTag("", "key");
			}

			xmlsr.startTag("", "integer");

			xmlsr.text(String.valueOf(value));

			xmlsr.endTag("", "integer");
		} catch ( IllegalArgumentException e ) {
			e.printStackTrace();
		} catch ( IllegalStateException e ) {
			e.printStackTrace();
		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}

	/**
	 * A null value still produces an empty <string> element, which parserStream reads back as null
	 * under a key or as "" inside an array.
	 */
	private static void saveXmlNode(XmlSerializer xmlsr, String key, String value) {
		try {
			if ( key != null ) {
				xmlsr.startTag("", "key");
				xmlsr.text(key);
				xmlsr.endTag("", "key");
			}

			xmlsr.startTag("", "string");

			if ( value != null )
				xmlsr.text(value);

			xmlsr.endTag("", "string");
		} catch ( IllegalArgumentException e ) {
			e.printStackTrace();
		} catch ( IllegalStateException e ) {
			e.printStackTrace();
		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Items are written with a null key, so no <key> precedes them, and nested maps and lists
	 * recurse through the matching overloads. A null item falls to the String overload and becomes
	 * an empty <string>.
	 */
	private static void saveXmlNode(XmlSerializer xmlsr, String key, ArrayList value) {
		try {
			if ( key != null ) {
				xmlsr.startTag("", "key");
				xmlsr.text(key);
				xmlsr.endTag("", "key");
			}

			xmlsr.startTag("", "array");
			int count = value.size();
			for ( int i = 0; i < count; i++ ) {
				Object val = value.get(i);

				if ( val instanceof Boolean ) {
					saveXmlNode(xmlsr, null, (Boolean) val);
				} else if ( val instanceof Float ) {
					saveXmlNode(xmlsr, null, (Float) val);
				} else if ( val instanceof Integer ) {
					saveXmlNode(xmlsr, null, (Integer) val);
				} else if ( val instanceof Date ) {
					saveXmlNode(xmlsr, null, (Date) val);
				} else if ( val instanceof HashMap ) {
					saveXmlNode(xmlsr, null, (HashMap) val);
				} else if ( val instanceof ArrayList ) {
					saveXmlNode(xmlsr, null, (ArrayList) val);
				} else {
					saveXmlNode(xmlsr, null, (String) val);
				}
			}
			xmlsr.endTag("", "array");
		} catch ( IllegalArgumentException e ) {
			e.printStackTrace();
		} catch ( IllegalStateException e ) {
			e.printStackTrace();
		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same UTC pattern that parserStream parses, so a written date reads back as an equal
	 * Date to the second; milliseconds are dropped by the format.
	 */
	private static void saveXmlNode(XmlSerializer xmlsr, String key, Date value) {
		try {
			if ( key != null ) {
				xmlsr.startTag("", "key");
				xmlsr.text(key);
				xmlsr.endTag("", "key");
			}
			xmlsr.startTag("", "date");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			xmlsr.text(sdf.format(value));
			xmlsr.endTag("", "date");
		} catch ( IllegalArgumentException e ) {
			e.printStackTrace();
		} catch ( IllegalStateException e ) {
			e.printStackTrace();
		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies the same type dispatch as saveXmlDate but inside its own <dict> element. It is used
	 * both for map values under a key and for maps inside arrays.
	 */
	private static void saveXmlNode(XmlSerializer xmlsr, String key, HashMap value) {
		try {
			if ( key != null ) {
				xmlsr.startTag("", "key");
				xmlsr.text(key);
				xmlsr.endTag("", "key");
			}
			xmlsr.startTag("", "dict");

			Set<Entry> entrySet = value.entrySet();
			Iterator<Entry> iter = entrySet.iterator();

			while ( iter.hasNext() ) {
				Entry entry = iter.next();

				Object mapkey = entry.getKey();
				Object val = entry.getValue();

				if ( val instanceof Boolean ) {
					saveXmlNode(xmlsr, (String) mapkey, (Boolean) val);
				} else if ( val instanceof Float ) {
					saveXmlNode(xmlsr, (String) mapkey, (Float) val);
				} else if ( val instanceof Integer ) {
					// key=> Integer value
					saveXmlNode(xmlsr, (String) mapkey, (Integer) val);
				} else if ( val instanceof Date ) {
					saveXmlNode(xmlsr, (String) mapkey, (Date) val);
				} else if ( val instanceof HashMap ) {
					saveXmlNode(xmlsr, (String) mapkey, (HashMap) val);
				} else if ( val instanceof ArrayList ) {
					saveXmlNode(xmlsr, (String) mapkey, (ArrayList) val);
				} else {
					// key=>string value
					saveXmlNode(xmlsr, (String) mapkey, (String) val);
				}
			}
			xmlsr.endTag("", "dict");
		} catch ( IllegalArgumentException e ) {
			e.printStackTrace();
		} catch ( IllegalStateException e ) {
			e.printStackTrace();
		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}

}
