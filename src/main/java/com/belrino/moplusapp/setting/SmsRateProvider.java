package com.belrino.moplusapp.setting;

import android.content.Context;

/** Looks up on the MoPlus server what an SMS to a number costs. */
public class SmsRateProvider extends RateTableProvider {

    private static final SmsRateProvider instance = new SmsRateProvider();

    SmsRateProvider() {
        super("sms");
    }

    public static SmsRateProvider getInstance(Context context) {
        return instance;
    }
}
