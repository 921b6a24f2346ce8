package com.belrino.tiger.stats;

import com.belrino.tiger.analytics.EventBatch;

/** One usage event recorded, then submitted. */
public class StatsEvent extends EventBatch {

    public void record(String name, String key, String value) {
        add(name, key, value);
    }

    public void submit() {
        send();
    }
}
