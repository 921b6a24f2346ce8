/*
 * Scrapes incoming text messages from a response fed line by line through deal. A line wrapping
 * JSON in CDATA supplies the thread dictionary and loads the last stored receive time. Later HTML
 * lines are scanned for thread divs, whose id selects a thread's numbers and start time, and for
 * message-row divs, whose lines are buffered until a closing div. Each buffered row is parsed with
 * Jsoup, and its clock time is turned into epoch milliseconds relative to the thread start.
 * Messages newer than the stored time are broadcast, and the stored time then advances.
 */
package com.tormerio.gvoice;

import android.content.SharedPreferences;
import android.util.Log;

import com.tormerio.chatlib.Data;
import com.tormerio.chatlib.util.BroadcastManager;
import com.tormerio.chatlib.util.Debugger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GoogleVoiceSmsParser implements LineDealer{
	
    private String JsonBeginTag = "<json><![CDATA[";
    private String JsonEndTag = "]]></json>";
    private String startTimeTag = "startTime";
    private String divnodeBeginTag = "<div";
    private String divnodeEndTag = "</div>";
    private String responseEndTag = "</response>";
    private String idwrapper;
    private String classwrapper;
    private JSONObject threadDict;
    private JSONObject threadInfo;
    private GoogleSmsInfo threadSmsInfo;
    private long threadTime;
    private long threadUTCTime;
    private Calendar threadcal;
    private StringBuilder smsContent;
    private boolean smsrowbegin;
    /**
     * Stored receive time loaded from the JSON line. A message in that same minute is sent only if
     * its assigned time is above this.
     */
    private long lastTimeSmsReceived;
    /**
     * lastTimeSmsReceived floored to the minute. Each message's minute is compared with it.
     */
    private long lastTimeSmsReceivedTemp;
    private GoogleSmsInfo lastSmsInfo;
    String fromName;
    String fromPhoneNumber;
    String time;
    
    /**
     * Millisecond offset given to messages that fall in the stored minute, so that each gets a
     * distinct time. It starts at 1 and only grows.
     */
    private int indexForSameMin;
    
    /**
     * Highest time written back to storage so far. It is seeded from the loaded value.
     */
    private long currentTimeSmsUpdata;
    /**
     * Used only for debug log output.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss a");

    public GoogleVoiceSmsParser(){
    	smsContent = new StringBuilder();
    	idwrapper = attributeWrap("id");
    	classwrapper = attributeWrap("class");
    	indexForSameMin = 1;
    }
    /**
     * Persists the newest receive time for the current user. It writes to the "smstime"
     * preferences in testing and to the data manager otherwise. If there is no user, it logs and
     * stores nothing.
     */
    private void UpdateLastTimeSmsReceived(long timeSmsReceived){
    	String user = Data.getUser();
    	if(user == null){
    		Debugger.d(GoogleVoiceSmsParser.class.getSimpleName(),"user is null when UpdateLastTimeSmsReceived!");
    		return ;
    	}
    	// Writing only values above the last one keeps the stored time from moving backwards.
    	if(timeSmsReceived > currentTimeSmsUpdata){
    		if(Data.Global.isTesting){
    			SharedPreferences.Editor editor = Data.Global.context.getSharedPreferences("smstime", 0).edit();
    			editor.putLong(user, timeSmsReceived);
    			editor.commit();
    		}else{
    			Data.Global.dataManager.updateSmsReceivedTime(timeSmsReceived);
    		}
    		if(Data.isDebugging())
    			Log.i("Gvoice","lastTimeSmsReceived: -- Insert:"+timeSmsReceived+":"+sdf.format(new Date(timeSmsReceived)));
    		currentTimeSmsUpdata = timeSmsReceived;
    	}
    }
    /**
     * Builds the text that opens an attribute value, for example id=" for "id".
     */
    private String attributeWrap(String attributeName){
    	StringBuilder attribute = new StringBuilder();
    	return attribute.append(attributeName).append("=\"").toString();
    }
    /**
     * Turns one buffered message row into a timed message. It reads the from, text and time spans,
     * drops outgoing or blank-sender rows, converts the clock time to epoch milliseconds, and
     * sends only messages newer than the stored time.
     */
    private void dealsmscontent(){
    	if(smsContent!=null && smsContent.length()!=0){
    		GoogleSmsInfo newsmsInfo = new GoogleSmsInfo();
    		Element body = Jsoup.parseBodyFragment(smsContent.toString());
    		String time = null;
    		Element span = null;
    		String classAttr = null;
    		Elements spans = body.getElementsByTag("span");
    		Iterator<Element> iter = spans.iterator();
    		while(iter.hasNext()){
    			span = iter.next();
    			classAttr = span.attr("class");
    			if("gc-message-sms-from".equals(classAttr)){
    				newsmsInfo.setFrom(span.text());
    				//if the message contains in sms is an outgoing message.
    				if(newsmsInfo.getFrom().trim().equals("Me:") || newsmsInfo.getFrom().trim().length() == 0)
    					return;
    				continue;
    			}else if("gc-message-sms-text".equals(classAttr)){
    				newsmsInfo.setText(span.text());
    				continue;
    			}else if("gc-message-sms-time".equals(classAttr)){
    				time = span.text();
    			}
    		}
			// The time span reads like "4:07 PM": it splits into "4:07" and "PM", then into hour
			// and minute.
			String []tempiem = time.trim().split(" ",2);
			String mins = tempiem[0];
			String hour = tempiem[1];
			String []mins2 = mins.split("\\:");
			Calendar cal = Calendar.getInstance();
			cal.setTimeZone(TimeZone.getTimeZone("UTC"));
			// The span holds only a clock time, so the date comes from the thread, and its 1-based
			// month is lowered for Calendar. Seconds and milliseconds left from getInstance are
			// removed by the minute truncation below.
			cal.set(threadSmsInfo.getYear()+2000, threadSmsInfo.getMonth()-1, threadSmsInfo.getDay());
			if(hour!=null && hour.trim().equals("AM")){
				cal.set(Calendar.AM_PM, Calendar.AM);
			}else{
				cal.set(Calendar.AM_PM, Calendar.PM);
			}
			// HOUR runs from 0 to 11, so 12 becomes 0: "12:30 PM" gives 0 plus PM, which is 12:30.
			cal.set(Calendar.HOUR, Integer.parseInt(mins2[0]) % 12);
			cal.set(Calendar.MINUTE, Integer.parseInt(mins2[1]));
			long newSmsTime = cal.getTimeInMillis();
    		//truncate to the minute
    		newSmsTime -= newSmsTime % 60000;
    		//A solution for handle messages in different days that in same timeThread.
    		if(newSmsTime > threadTime){
    			newSmsTime -= (24*3600*1000);
    		}
			// Shifts the thread's real start time by the message's clock offset. With a thread
			// display time of 3:10 PM and a message at 2:55 PM, the offset is 900000 ms, so the
			// message gets threadUTCTime minus 900000.
			long currentThreadTime = threadUTCTime - (threadTime - newSmsTime);
			
    		// Same minute as the stored time. If the stored time is T+2 with minute T, the message
    		// at index 1 (T+1) and index 2 (T+2) are skipped and index 3 sends T+3. The index
    		// grows even for skipped messages.
    		if(currentThreadTime == lastTimeSmsReceivedTemp){
    			if((indexForSameMin + currentThreadTime) > lastTimeSmsReceived)
    				notifySms(newsmsInfo, currentThreadTime+indexForSameMin);
    			++indexForSameMin;
    		}else if(currentThreadTime > lastTimeSmsReceivedTemp){
    			// The +1 offset leaves the bare minute value unused, so the first message of a
    			// minute is never equal to the floored value.
    			if(lastSmsInfo == null){
    				notifySms(newsmsInfo,currentThreadTime + 1);
    			}else{
    				//handle the situation when you receive new message cause Utc will be same otherwise.
        			if(lastSmsInfo.getUTCtime() == currentThreadTime)
        				notifySms(newsmsInfo,lastSmsInfo.getTime() + 1);
        			else
        				notifySms(newsmsInfo,currentThreadTime+1);
    			}
    		}
    	}
    }
    /**
     * Handles a line opening a div. An id found in threadDict starts a new thread and sets its
     * numbers, threadTime and threadUTCTime. A class of gc-message-sms-row starts buffering a
     * message row.
     */
    private void divBeginDealer(String li){
    	String idvalue;
		String classvalue;
		if(li.contains(idwrapper)){
			idvalue = getAttributeNamed(idwrapper,li);
			if(idvalue!=null && threadDict!=null && threadDict.has(idvalue)){
				try {
					threadSmsInfo = new GoogleSmsInfo();
					threadInfo = threadDict.getJSONObject(idvalue);
					threadUTCTime = threadInfo.getLong(startTimeTag);
					// Floored to the minute, to match the minute-truncated message times.
					threadUTCTime -= threadUTCTime%60000;
					threadcal = Calendar.getInstance();
					threadcal.setTimeZone(TimeZone.getTimeZone("UTC"));
					String startDateTime = threadInfo.getString("displayStartDateTime");
					// Read as "month/day/yy h:mm AM|PM". For example "3/5/12 4:07 PM" becomes
					// March 5 2012, 16:07 in the UTC calendar.
					String []starTimes = startDateTime.split(" ");
					String date = starTimes[0];
					String time = starTimes[1];
					String tempiem = starTimes[2];
					String []mins2 = time.split("\\:");
					String hour = mins2[0];
					String mins = mins2[1];
					String []dates = date.split("\\/");
					int year = Integer.parseInt(dates[2]);
					int month = Integer.parseInt(dates[0]);
					int day = Integer.parseInt(dates[1]);
					int hour2= Integer.parseInt(hour);
					int mins2_ = Integer.parseInt(mins);
					threadcal.set(Calendar.YEAR, year+2000);
					threadcal.set(Calendar.MONTH, month-1);
					threadcal.set(Calendar.DAY_OF_MONTH, day);
					// Same 12-hour mapping as for messages: hour 12 becomes 0 before AM or PM is
					// applied.
					threadcal.set(Calendar.HOUR, hour2 % 12);
					threadcal.set(Calendar.MINUTE, mins2_);
					if(tempiem!=null && tempiem.trim().equals("AM")){
						threadcal.set(Calendar.AM_PM, Calendar.AM);
					}else{
						threadcal.set(Calendar.AM_PM, Calendar.PM);
					}
					threadTime = threadcal.getTimeInMillis();
					threadTime -= threadTime % 60000;
					threadSmsInfo.setYear(year);
					threadSmsInfo.setMonth(month);
					threadSmsInfo.setDay(day);
					threadSmsInfo.setPhoneNumber(threadInfo.getString("phoneNumber"));
					threadSmsInfo.setDisplayNumber(threadInfo.getString("displayNumber"));
				} catch (JSONException e) {
					// On failure threadSmsInfo stays the fresh, empty object created above, and
					// the thread times keep whatever was already set.
					e.printStackTrace();
				}
			}
		}
		if(li.contains(classwrapper)){
			classvalue = getAttributeNamed(classwrapper, li);
			// A new row discards any earlier buffer, so only this row's lines are parsed at its
			// end.
			if(classvalue!=null && "gc-message-sms-row".equals(classvalue)){
				smsrowbegin = true;
				smsContent = new StringBuilder();
			}
		}
    }
    /**
     * The first line containing </div> after a row start ends that row, even if the row held
     * nested divs.
     */
    private void divEndDealer(){
    	if(smsrowbegin){
    		dealsmscontent();
    	}
    	smsrowbegin = false;
    }
    /**
     * Splits once at the wrapper and returns the text up to the next double quote, so <div
     * id="abc" class="x"> with id=" gives abc. Callers check that the wrapper is present first,
     * because otherwise temp[1] does not exist.
     */
    private String getAttributeNamed(String wrapper,String li){
    	String []temp = li.split(wrapper,2);
    	String []temp2 = temp[1].split("\"");
    	return temp2[0];
    }
    /**
     * Copies the message and its thread numbers into a pooled GvoiceSms, broadcasts it, then
     * records its time as the newest received.
     */
    private void insertDatabase(GoogleSmsInfo newsmsInfo){	
    	if(Data.isDebugging()){
    		Date date = new Date(newsmsInfo.getTime());
    		Log.i("dealsmscontent","from:"+newsmsInfo.getFrom() + " text:"+newsmsInfo.getText()+" time:"+sdf.format(date) +" ThreadTime:"+threadUTCTime+" phoneNumber:"+threadSmsInfo.getPhoneNumber() + " displayNumber:"+threadSmsInfo.getDisplayNumber() + "newSms:"+newsmsInfo.toString());
    	}
    	GvoiceSms sms = GvoiceSms.obtain();
    	// Keeps only the text before the first colon, so a sender shown as "Alice:" becomes
    	// "Alice".
    	sms.setFrom(newsmsInfo.getFrom().split("\\:",2)[0]);
    	sms.setText(newsmsInfo.getText()).setTime(newsmsInfo.getTime());
    	sms.setDisplayNumber(threadSmsInfo.getDisplayNumber());
    	sms.setPhoneNumber(threadSmsInfo.getPhoneNumber());
        BroadcastManager.sendNewGvoiceMsg(sms);
        UpdateLastTimeSmsReceived(newsmsInfo.getTime()); 
    }
    /**
     * Stamps the message with its assigned time and that time floored to the minute, sends it, and
     * keeps a copy as lastSmsInfo for the next message's timing.
     */
    private void notifySms(GoogleSmsInfo newsmsInfo,long time){
    	long utc = time-time%60000;
    	newsmsInfo.setDisplayNumber(threadSmsInfo.getDisplayNumber()).setPhoneNumber(threadSmsInfo.getPhoneNumber())
    	.setTime(time).setUTCtime(utc);
    	insertDatabase(newsmsInfo);
    	// A clone is kept so that later changes to newsmsInfo cannot alter the remembered time.
    	lastSmsInfo = newsmsInfo.clone();
    }
    /**
     * The opening tag is checked first, so a line with both <div and </div> only starts a row. The
     * opening line is buffered; the closing line is not, because the row flag is cleared before
     * the append.
     */
    private void parseHtmlPart(String li){
		if(li.contains(divnodeBeginTag)){
			divBeginDealer(li);
	    }
	    else if(li.contains(divnodeEndTag)){
				//read div end
	    		divEndDealer();
	    }
		if(smsrowbegin){
			smsContent.append(li).append("\n");
		}
	}
	/**
	 * If parsing or the "messages" lookup fails, threadDict keeps its previous value.
	 */
	private void parseJsonPart(String jsonContent){
    	JSONObject jsonroot = null;
    	try {
			jsonroot = new JSONObject(jsonContent);
			threadDict = jsonroot.getJSONObject("messages");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Returns true only when the stored time cannot be loaded (no user, or any exception). It
	 * returns false for every other line.
	 */
	@Override
	public boolean deal(String line) {
		if(line!=null){
			if(line.contains(JsonBeginTag) && line.contains(JsonEndTag)){
				// Trimming puts the two tags at the very ends, so the substring cuts exactly their
				// lengths from each side.
				line = line.trim();
				//too stubs at start and end of content.
				String json = line.substring(JsonBeginTag.length(), line.length()-JsonEndTag.length());
				parseJsonPart(json);
				// Clears per-response state so that rows or a thread from an earlier response
				// cannot leak into this one.
				smsContent = new StringBuilder();
				threadSmsInfo = null;
                try{
                	if(Data.Global.isTesting){
                		lastTimeSmsReceived = Data.Global.context.getSharedPreferences("smstime",0).getLong(Data.getUser(),0l);
                	}else{
                		if(Data.getUser() == null){
                			Debugger.d(GoogleVoiceSmsParser.class.getSimpleName(),"user is null when fetch sms!");
                			return true;
                		}
                		lastTimeSmsReceived = Data.Global.dataManager.getLastTimeSmsReceived();
                		//no last received time recorded yet.
                		if(lastTimeSmsReceived < 5l){
                			long endtime = System.currentTimeMillis() - System.currentTimeMillis() % 60000;
                		}
                	}
                	// Seeds the write-back threshold, so a message is only persisted if it is
                	// newer than what was loaded.
                	currentTimeSmsUpdata = lastTimeSmsReceived;
                	if(Data.isDebugging()){
                		Log.i("Gvoice","lastTimeSmsReceived -- Fetch:"+lastTimeSmsReceived+":"+sdf.format(new Date(lastTimeSmsReceived)));
                	}
                }catch(Exception e){
                	return true;
                }
        		// Minute floor of the stored time: 1000123456 gives 1000080000.
        		lastTimeSmsReceivedTemp = lastTimeSmsReceived - lastTimeSmsReceived % 60000;
			}else{
				// Lines containing </response> are neither parsed nor buffered.
				if(line.contains(responseEndTag)){
					//read to end
				}else{
					parseHtmlPart(line);
				}
			}
		}
		return false;
	}
}
