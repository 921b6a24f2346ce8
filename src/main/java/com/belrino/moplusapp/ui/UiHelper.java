package com.belrino.moplusapp.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormerio.app.analytics.Analytics;
import com.tormerio.app.framework.b;

/** Keeps track of the one-time credit offer: where it showed, whether it was taken, and credit taps. */
public class UiHelper {

    private static SharedPreferences prefs() {
        return b.a().getSharedPreferences("credit_offer", Context.MODE_PRIVATE);
    }

    public static void recordOfferShown(String from) {
        prefs().edit().putString("shown_from", from).putInt("shown", prefs().getInt("shown", 0) + 1).commit();
        Analytics.logEvent("Offer_Viewed", "From", from);
    }

    public static void recordOfferClicked() {
        prefs().edit().putBoolean("clicked", true).commit();
        Analytics.logEvent("Offer_Clicked", "From", prefs().getString("shown_from", ""));
    }

    public static void handleCreditClick() {
        prefs().edit().putInt("credit_clicks", prefs().getInt("credit_clicks", 0) + 1).commit();
        Analytics.logEvent("Credit_Clicked");
    }

    /** After a purchase the offer is used up. */
    public static void refresh() {
        prefs().edit().putBoolean("used", true).commit();
    }
}
