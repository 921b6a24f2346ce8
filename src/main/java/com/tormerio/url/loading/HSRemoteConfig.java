/*
 * Keeps one process-wide configuration map: initialize seeds it from a bundled or supplied plist,
 * then starts an HSPlistLoader to refresh it from a URL. On the first launch, or the first launch
 * after an update, the bundled copy is written to local storage; otherwise the saved local file is
 * reused. A timer reports RemoteConfigDidFinishInitialization after the given delay unless a
 * downloaded map arrives first. In that case plistLoaderFinished cancels the timer and reports
 * either a data change or the end of initialization. getData is null until initialize has loaded
 * something.
 */
package com.tormerio.url.loading;

import com.tormerio.util.HSContext;
import com.tormerio.util.HSFileManager;
import com.tormerio.util.HSPlistArchive;
import com.tormerio.util.HSPlistFile;
import com.tormerio.version.HSVersionControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HSRemoteConfig implements HSPlistLoaderListener {
	
	private Map data;
	private String fileName;
	private HSPlistLoader plistLoader;

    Timer timer = null;

	HSRemoteConfigListener remoteConfigureListener;

	/**
	 * Held while plistLoaderFinished replaces or refills the shared map.
	 */
	private Object lock = new Object();

	/**
	 * Package-private; the shared instance is built by HSRemoteConfigHolder.
	 */
	HSRemoteConfig() {
		
	}

	public static HSRemoteConfig sharedRemoteConfig() {
		return HSRemoteConfigHolder.sharedInstance;
	}

	/**
	 * Refuses cloning, so the shared instance can't be duplicated this way.
	 */
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	public Map getData() {
		return data;
	}

    /**
     * Defaults the file name to HSRemoteConfig.plist and the initialization delay to 60 seconds.
     */
    public void initialize(String remoteUrl, String localFilename, InputStream plistInputStream, HSRemoteConfigListener listener) {

        this.fileName = localFilename;
        if (this.fileName == null) {
            this.fileName = "HSRemoteConfig.plist";
        }

        initialize(remoteUrl, this.fileName, plistInputStream, 60, listener);
    }

    public void initialize(String urlAddress, String localFilename, InputStream plistInputStream, long initialDelayInSeconds, HSRemoteConfigListener listener) {
        this.remoteConfigureListener = listener;

		this.fileName = localFilename;
		if (this.fileName == null) {
			this.fileName = "HSRemoteConfig.plist";
		}

		HSVersionControl versionControl = HSVersionControl.sharedVersionControl();
		if (versionControl.firstTimeLaunchApp() || versionControl.firstTimeLaunchAppSinceUpdate()) {
			boolean archive = HSFileManager.isSaveToArchiveFile(this.fileName);
            if (plistInputStream == null) {
                // With no stream given, the bundled asset is copied to local storage and loaded
                // from there.
                HSFileManager.moveFileFromAssetsToDataPath(HSContext.context, this.fileName, archive);
				data = HSPlistFile.loadDataFromLocalFile(this.fileName);
            } else {
				// The bytes are buffered once so they can be both saved and parsed; after a read
				// error, whatever was read is used.
				byte[] plistBytes = readStreamBytes(plistInputStream);
				HSFileManager.saveStreamToArchiveOrPlistFile(HSContext.context, this.fileName, new ByteArrayInputStream(plistBytes), archive);
				plistInputStream = new ByteArrayInputStream(plistBytes);
                // If unarchiving fails, data keeps its previous value.
                if (archive) {
                    try {
                        data = HSPlistFile.parserStream(HSPlistArchive.getUnArchivedStream(plistInputStream));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    data = HSPlistFile.parserStream(plistInputStream);
                }
            }
        } else {
			data =  HSPlistFile.loadDataFromLocalFile(this.fileName);
        }

        // When the local copy is fresh, the loader calls plistLoaderFinished before this
        // assignment, and that call sees plistLoader as null.
        plistLoader = new HSPlistLoader(this.fileName, urlAddress, this);

        timer = new Timer();
        try {
            // Fires once after initialDelayInSeconds (60 becomes 60,000 ms) on the timer's own
            // thread, clears the field and reports initialization finished.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if(timer != null){
                        timer.cancel();
                    }
                    timer = null;
                    if (remoteConfigureListener != null) {
                        remoteConfigureListener.RemoteConfigDidFinishInitialization();
                    }
                }

            }, initialDelayInSeconds * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Copies in 4096-byte chunks until end of stream; the stream is not closed here.
	 */
	private static byte[] readStreamBytes(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}

	public void plistLoaderFinished(HSPlistLoader loader) {
		
		if (this.plistLoader != null) {
			Map responseData = plistLoader.getData();
			// With no parsed result, the timer and the existing data are left untouched.
			if(responseData == null){
				return;
			}

            // data arrived, cancel the initialization timeout
            boolean initializationPending = timer != null;
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            // The first response becomes the shared map itself. Later, different responses are
            // copied into that same map, so references already obtained from getData see the
            // update.
            if (HSRemoteConfigHolder.sharedInstance.data == null) {
                synchronized (lock) {
                    HSRemoteConfigHolder.sharedInstance.data = responseData;
                }
                if (remoteConfigureListener != null) {
                    remoteConfigureListener.RemoteConfigDataChanged();
                }
            } else if (!responseData.equals(HSRemoteConfigHolder.sharedInstance.data)) {
				synchronized (lock) {
					HSRemoteConfigHolder.sharedInstance.data.clear();
					HSRemoteConfigHolder.sharedInstance.data.putAll(responseData);
				}
                if (remoteConfigureListener != null) {
                    remoteConfigureListener.RemoteConfigDataChanged();
                }
            } else if (initializationPending && remoteConfigureListener != null) {
                remoteConfigureListener.RemoteConfigDidFinishInitialization();
            }
		}
	}

	/**
	 * Reports initialization finished and keeps the previously loaded data.
	 */
	public void plistLoaderFailed(HSPlistLoader loader, Exception e) {
        if (remoteConfigureListener != null) {
            remoteConfigureListener.RemoteConfigDidFinishInitialization();
        }
	}

	/**
	 * The instance is created on the first call to sharedRemoteConfig, and class initialization
	 * runs it once.
	 */
	static class HSRemoteConfigHolder {
		static HSRemoteConfig	sharedInstance	= new HSRemoteConfig();

		private HSRemoteConfigHolder() {
		}
	}
}
