package com.belrino.tiger.api;

/** The Google sign-in settings, read from the TigerConfig the app set. */
public class Configuration {

    public enum Key {
        GOOGLE_CLIENT_ID(TigerConfig.ConfigKey.SERVER_CLIENT_ID),
        GOOGLE_CLIENT_SECRET(TigerConfig.ConfigKey.SERVER_CLIENT_SECRET),
        GOOGLE_TOKEN_SERVER_URL(TigerConfig.ConfigKey.TOKEN_SERVER_URL),
        GOOGLE_AUTHORIZATION_SERVER_URL(TigerConfig.ConfigKey.AUTHORIZATION_SERVER_URL),
        GOOGLE_REDIRECT_URI(TigerConfig.ConfigKey.REDIRECT_URL);

        private final TigerConfig.ConfigKey configKey;

        Key(TigerConfig.ConfigKey configKey) {
            this.configKey = configKey;
        }
    }

    private final TigerConfig config;

    public Configuration(TigerConfig config) {
        this.config = config;
    }

    public String getString(Key key) {
        return config.getString(key.configKey);
    }
}
