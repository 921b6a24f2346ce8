package com.belrino.moplusapp.setting;

/** What calls or SMS to a number cost: its region and the credits a minute or message. */
public class CallingRateInfo {

    private final String region;
    private final String rate;

    CallingRateInfo(String region, String rate) {
        this.region = region;
        this.rate = rate;
    }

    public String getRegion() {
        return region;
    }

    public String getRate() {
        return rate;
    }
}
