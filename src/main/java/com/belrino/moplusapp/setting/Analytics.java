package com.belrino.moplusapp.setting;

import java.util.HashMap;
import java.util.Map;

/** The credit and purchase events. */
public class Analytics {

    private static void log(String name, String key, String value, String accountId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(key, value);
        if (accountId != null) {
            params.put("AccountId", accountId);
        }
        com.tormerio.app.analytics.Analytics.logEvent(name, params);
    }

    public static void logUserCredit(float credit) {
        log("User_Credit", "Credit", String.valueOf(credit), null);
    }

    public static void logGetCreditsShown(String from) {
        log("GetCredits_Viewed", "From", from, null);
    }

    public static void logGetCreditsSource(String from) {
        log("GetCredits_Source", "From", from, null);
    }

    public static void logPurchaseOpened(String from) {
        log("Purchase_Viewed", "From", from, null);
    }

    public static void logPurchaseClicked(String price, String accountId) {
        log("Purchase_Clicked", "Price", price, accountId);
    }

    public static void logLuckyDrawPurchaseClicked(String price, String accountId) {
        log("LuckyDraw_Purchase_Clicked", "Price", price, accountId);
    }

    public static void logLuckyDrawShown(String from, String accountId) {
        log("LuckyDraw_Viewed", "From", from, accountId);
    }

    public static void logBonusShown(String price, String accountId) {
        log("LuckyDraw_Bonus_Viewed", "Price", price, accountId);
    }

    public static void logBonusCollected(String accountId) {
        log("LuckyDraw_Bonus_Collected", "AccountId", accountId, null);
    }

    public static void logCreditsSelected(String credits) {
        log("Purchase_Credits_Selected", "Credits", credits, null);
    }
}
