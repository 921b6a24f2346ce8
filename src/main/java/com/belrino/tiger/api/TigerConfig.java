package com.belrino.tiger.api;

import java.util.EnumMap;
import java.util.Map;

/** The settings the app hands the SDK: servers, OAuth client, texts and directories. */
public class TigerConfig {

    public enum ConfigKey {
        APP_PACKAGE, APP_VERSION, APP_NAME, CSCF_PROXY, RELAY_PROXY, FILE_PROXY, INVITATION, SERVER_CLIENT_ID,
        SERVER_CLIENT_SECRET, TOKEN_SERVER_URL, AUTHORIZATION_SERVER_URL, REDIRECT_URL, SIP_SMS_CONTENT,
        SIP_SMS_CONTENT_WITH_NAME, STATUS_SIGNATURE, INVITATION_LIMIT, WEB_MESSAGE_AUDIO, WEB_MESSAGE_IMAGE,
        AUDIO_DIRECTORY, IMAGE_DIRECTORY, CAMERA_DIRECTORY
    }

    private final Map<ConfigKey, Object> values = new EnumMap<ConfigKey, Object>(ConfigKey.class);
    private int options;

    public synchronized void set(ConfigKey key, Object value) {
        values.put(key, value);
    }

    public synchronized Object get(ConfigKey key) {
        return values.get(key);
    }

    public String getString(ConfigKey key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public void setOption(int option) {
        options |= option;
    }
}
