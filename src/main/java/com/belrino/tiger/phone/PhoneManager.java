package com.belrino.tiger.phone;

import android.os.Environment;

import com.belrino.tiger.api.CallManager;
import com.belrino.tiger.api.Configuration;
import com.belrino.tiger.api.TigerConfig;
import com.belrino.tiger.api.TigerManager;
import com.belrino.tiger.api.storage.PathType;
import com.belrino.tiger.sip.SipPhone;

/** The SDK's phone-level settings: the Google sign-in configuration and the directories for files. */
public class PhoneManager {

    private static final PhoneManager instance = new PhoneManager();

    public interface PathProvider {
        String getPath(PathType type);
    }

    public static PhoneManager getInstance() {
        return instance;
    }

    /** The channel's phone: the SIP phone of the account's number; the Talk channel has none here. */
    public SipPhone getPhone(CallManager.PhoneType type) {
        return type == CallManager.PhoneType.SIP_PHONE ? TigerManager.getInstance().getCallManager().getSipPhone() : null;
    }

    public Configuration getConfig() {
        return new Configuration(TigerManager.getInstance().getConfig());
    }

    public PathProvider getPathProvider() {
        return new PathProvider() {
            @Override
            public String getPath(PathType type) {
                TigerConfig config = TigerManager.getInstance().getConfig();
                String path = config.getString(type == PathType.AUDIO_DIR ? TigerConfig.ConfigKey.AUDIO_DIRECTORY
                        : type == PathType.IMAGE_DIR ? TigerConfig.ConfigKey.IMAGE_DIRECTORY : TigerConfig.ConfigKey.CAMERA_DIRECTORY);
                return path != null ? path : Environment.getExternalStorageDirectory().getPath();
            }
        };
    }
}
