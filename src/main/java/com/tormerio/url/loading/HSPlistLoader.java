/*
 * Loads a plist key/value map from a cached local file or from a URL and reports the outcome to a
 * listener. Each constructor checks whether a cached archive or plist file is still fresh, judged
 * by an update interval stored inside that same file. If it is fresh, the listener is told at
 * once, before the constructor returns. If not, an HSURLLoader fetches the data, which is saved to
 * disk, read back, parsed into dataMap and then reported. getData and getSourceType are meant to
 * be read after the listener fires.
 */
package com.tormerio.url.loading;

import com.tormerio.tips.PersistantDataManager;
import com.tormerio.tips.PersistantDataManager.HSPlistLoaderSource;
import com.tormerio.util.HSContext;
import com.tormerio.util.HSFileManager;
import com.tormerio.util.HSPlistArchive;
import com.tormerio.util.HSPlistFile;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class HSPlistLoader implements HSURLLoaderListener {
	
	private Map dataMap;
	private HSPlistLoaderSource plistSource;

	private HSURLLoader urlLoader;
	private String fileName;
	private HSPlistLoaderListener listLoaderListener;
	
	public HSPlistLoader(String filename, String urlAddress, HSPlistLoaderListener listLoaderListener){
		init(filename, listLoaderListener);
		requestData(filename, urlAddress, null, null);
	}
	
	public HSPlistLoader(String filename, String urlAddress, String httpMethod, String postBody, HSPlistLoaderListener listLoaderListener){
		init(filename, listLoaderListener);
		requestData(filename, urlAddress, httpMethod, postBody);
	}

	/**
	 * Reads the cached file, unarchiving it when archive is set, and returns the integer under
	 * key. As a side effect it stores the parsed map in dataMap, and that map is what getData
	 * returns when the local copy is used. It returns 0 for a null name, an unreadable file, a
	 * missing key or a value that is not an Integer.
	 */
	private int getMinUpdateTime(String fileName, String key, boolean archive) {
		
        if (fileName == null)
            return 0;
		else {
			InputStream is;
			if (archive) {
				InputStream zippedStream = HSFileManager.readFileDataWithDataPath(HSFileManager.getArchivePathFilePath(HSContext.context, fileName));
				try {
					is = HSPlistArchive.getUnArchivedStream(zippedStream);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return 0;
				}
			} else {
				is = HSFileManager.readFileDataWithDataPath(HSFileManager.getPlistFilePath(HSContext.context, fileName));
			}
			if (is == null)
				return 0;
			
			dataMap = HSPlistFile.parserStream(is);

			try {
				Object obj = dataMap.get(key);
				return obj == null ? 0 : (Integer) obj;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
        
        return 0;
	}
	
	private void init(String filename, HSPlistLoaderListener l){
		this.urlLoader = new HSURLLoader();
		this.urlLoader.setLoaderListener(this);		
		this.fileName = filename;
		this.listLoaderListener = l;
		
	}
	
	/**
	 * Clears dataMap before a remote fetch because the freshness check may already have parsed the
	 * stale cached copy into it.
	 */
	private void requestData(String filename, String address, String httpMethodString, String postBodyString){
		if (!shouldLoadPlistFromLocalFile(filename)) {
			this.dataMap = null;
			urlLoader.requestData(address);
		} else {
			this.plistSource = HSPlistLoaderSource.HSPlistLoaderSourceLocalFile;
			listLoaderListener.plistLoaderFinished(this);
		}
	}

	/**
	 * An archive file takes precedence over a plain plist file of the same name.
	 */
	private boolean shouldLoadPlistFromLocalFile(String filename) {
		File loadedFile = null;
		boolean archive = false;
		if (HSFileManager.isArchiveFileExistedWithArchiveFilePath(HSContext.context, filename)) {
			loadedFile = new File(HSFileManager.getArchivePathFilePath(HSContext.context, filename));
			archive = true;
		} else if (HSFileManager.isPlistFileExistedWithDataPath(HSContext.context, filename)) {
			loadedFile = new File(HSFileManager.getPlistFilePath(HSContext.context, filename));
		}
		// A lastModified of 0 (no time available) always forces a remote fetch. The 24L promotes
		// the int interval to long so the millisecond product cannot overflow. Example: with an
		// interval of 7 and a file modified 3 days ago, modified + 604800000 is later than now, so
		// the local copy is used. An interval of 0 makes the local copy stale at once.
		if (loadedFile != null) {
			long lastModifyTime = loadedFile.lastModified();
			// the local copy is used while it is younger than the minimum update interval (in days)
			if (0 != lastModifyTime && (lastModifyTime + getMinUpdateTime(filename, PersistantDataManager.HSPlistUpdateIntervalKey, archive) * 24L * 60 * 60 * 1000 > System.currentTimeMillis())) {
				return true;
			}
		}
		return false;

	}
	
	@Override
	public void urlLoaderDidFinishLoading(HSURLLoader loader) {
		try {
			InputStream inStream = urlLoader.getData();
			InputStream is;
			if (HSFileManager.isSaveToArchiveFile(fileName)) {
				boolean result = HSFileManager.saveStreamToArchiveOrPlistFile(HSContext.context, fileName, inStream, true);
				if (!result) {
					return;
				}
				// The parsed data is read back from the saved file rather than from the response
				// stream.
				inStream = HSFileManager.readFileDataWithDataPath(HSFileManager.getArchivePathFilePath(HSContext.context, fileName));
				try {
					is = HSPlistArchive.getUnArchivedStream(inStream);
				} catch (UnsupportedEncodingException e) {
					// If unarchiving fails, the raw archive stream is parsed instead.
					e.printStackTrace();
					is = inStream;
				}
			} else {
				HSFileManager.saveStreamToArchiveOrPlistFile(HSContext.context, fileName, inStream, false);
				is = HSFileManager.readFileDataWithDataPath(HSFileManager.getPlistFilePath(HSContext.context, fileName));
			}
			this.dataMap = HSPlistFile.parserStream(is);
		} catch(IllegalStateException e) {
			if (this.listLoaderListener != null){
				this.listLoaderListener.plistLoaderFailed(this, e);			
			}
			e.printStackTrace();
			return;
		}
		
		this.plistSource = HSPlistLoaderSource.HSPlistLoaderSourceServer;
		
		if (this.listLoaderListener != null){
			this.listLoaderListener.plistLoaderFinished(this);
		}
	}

	
	@Override
	public void didFailWithError(HSURLLoader loader, Exception e) {
		if (this.listLoaderListener != null){
			this.listLoaderListener.plistLoaderFailed(this, e);			
		}
	}
	
	public Map getData() {
		return dataMap;
	}

	public HSPlistLoaderSource getSourceType() {
		return plistSource;
	}

	
}
