package com.belrino.moplusapp.prov;

import com.tormerio.app.analytics.Analytics;

/** Events of the sign-in's prompts: a number bound elsewhere, and a retry. */
public class ProgressDialogs {

    public static void markBindConflictShown() {
        Analytics.logEvent("Login_BindConflict_Viewed");
    }

    public static void markBindConflictConfirmed() {
        Analytics.logEvent("Login_BindConflict_Confirmed");
    }

    public static void onRetryPromptShown() {
        Analytics.logEvent("Login_Retry_Viewed");
    }

    public static void onRetryConfirmed() {
        Analytics.logEvent("Login_Retry_Confirmed");
    }
}
