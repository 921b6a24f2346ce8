package com.belrino.tiger.analytics;

import com.tormerio.app.analytics.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Usage events gathered, then sent together. */
public class EventBatch {

    private final List<String> names = new ArrayList<String>();
    private final List<Map<String, String>> params = new ArrayList<Map<String, String>>();

    public void add(String name, String key, String value) {
        Map<String, String> map = new HashMap<String, String>();
        if (key != null) {
            map.put(key, value);
        }
        names.add(name);
        params.add(map);
    }

    public void send() {
        for (int i = 0; i < names.size(); i++) {
            Analytics.logEvent(names.get(i), params.get(i));
        }
        names.clear();
        params.clear();
    }
}
