package com.tormerio.commons.config;

import java.util.List;
import java.util.Map;

/** ConfigUtils under its obfuscated name. */
public class a_2 {

    public static int a(int defaultValue, String[] path) {
        return ConfigUtils.optInt(defaultValue, path);
    }

    public static int a(String[] path) {
        return ConfigUtils.getInt(path);
    }

    public static String c(String... path) {
        return ConfigUtils.getString(path);
    }

    public static List<Object> d(String... path) {
        return ConfigUtils.getList(path);
    }

    public static Map<String, Object> e(String... path) {
        return ConfigUtils.getMap(path);
    }
}
