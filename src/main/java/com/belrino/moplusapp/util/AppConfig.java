package com.belrino.moplusapp.util;

import com.tormerio.commons.config.ConfigUtils;

/** The app's flags of this run, and its servers and Google sign-in client from the shipped config. */
public class AppConfig {

    /** Where a sign-in or set-up flow was started from, so it can return there. */
    public enum PreviousFunction {
        PROVISION, SETTING, UPGRADE, GUIDE
    }

    public static boolean showAlert = true;
    public static boolean showBetaAlert;
    public static boolean showRateAlert;
    public static boolean isLoggedIn;
    public static boolean callFlag;

    /** The address of one of MoPlus's servers: CscfProxy, RelayProxy, FileProxy or Invitation. */
    public static String getServerConfig(String name) {
        return ConfigUtils.getString("Application", "Servers", name);
    }

    /** A setting of the Google sign-in client: ServerClientId, ServerClientSecret and its URLs. */
    public static String getOAuthConfig(String name) {
        return ConfigUtils.getString("Application", "OAuth", name);
    }
}
