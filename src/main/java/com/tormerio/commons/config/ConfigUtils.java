package com.tormerio.commons.config;

import com.tormerio.app.framework.b;
import com.tormerio.commons.utils.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** The app's settings, read from the config shipped in assets/moplus_config.json; a path of keys names a value. */
public class ConfigUtils {

    private static JSONObject config;

    private static synchronized JSONObject config() {
        if (config == null) {
            try {
                InputStream in = b.a().getAssets().open("moplus_config.json");
                byte[] data = new byte[in.available()];
                in.read(data);
                in.close();
                config = new JSONObject(new String(data, "UTF-8"));
            } catch (Exception e) {
                Logger.error("config not loaded: " + e);
                config = new JSONObject();
            }
        }
        return config;
    }

    private static Object value(String... path) {
        Object value = config();
        for (String key : path) {
            if (!(value instanceof JSONObject)) {
                return null;
            }
            value = ((JSONObject) value).opt(key);
        }
        return unwrap(value);
    }

    private static Object unwrap(Object value) {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(unwrap(array.opt(i)));
            }
            return list;
        }
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<String, Object>();
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, unwrap(object.opt(key)));
            }
            return map;
        }
        return value;
    }

    public static String optString(String defaultValue, String[] path) {
        Object value = value(path);
        return value == null ? defaultValue : value.toString();
    }

    public static String getStringWithDefault(String defaultValue, String[] path) { return optString(defaultValue, path); }

    public static String getString(String... path) {
        return optString("", path);
    }

    public static boolean optBoolean(boolean defaultValue, String[] path) {
        Object value = value(path);
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
    }

    public static boolean getBoolean(String... path) {
        return optBoolean(false, path);
    }

    public static boolean isEnabled(String... path) {
        return getBoolean(path);
    }

    public static boolean isRestricted() {
        return getBoolean("Restricted");
    }

    public static int optInt(int defaultValue, String[] path) {
        Object value = value(path);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public static int getInt(String... path) {
        return optInt(0, path);
    }

    @SuppressWarnings("unchecked")
    public static List<Object> getList(String... path) {
        Object value = value(path);
        return value instanceof List ? (List<Object>) value : Collections.emptyList();
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(String... path) {
        Object value = value(path);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }
}
