package com.tormerio.commons.f;

import java.util.HashMap;
import java.util.Map;

/** The values an event carries, under its obfuscated name. */
public class b {

    private final Map<String, Object> values = new HashMap<String, Object>();

    public Object a(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }
}
