/*
 * Copies fixed keys from a nested configuration map (Application and its sub-maps) into static
 * fields, casting each value to its expected type. loadRemoteData does the parsing and sets loaded
 * only after the last key is read. If a section is missing or a value has the wrong type, the
 * exception is caught and loaded stays false, but fields already assigned keep their new values.
 * Getters that call ensureLoaded fetch HSRemoteConfig data and parse it again on each call until
 * one parse succeeds. The public fields and getCheckAccountUrl skip that step and return whatever
 * was last stored.
 */
package com.belrino.gvphone.common;

import com.tormerio.url.loading.HSRemoteConfig;
import com.tormerio.util.HSLog;

import java.util.ArrayList;
import java.util.Map;

public class RemoteSettings {

    private static boolean loaded = false;

    private static int numberPressedForGV;
    private static String statusShowInMo;
    private static String statusShowInOtherClients;

    public static int callRatingMinCallTime;
    public static int callRatingProbability;
    public static boolean disableAutoForwardingPhones;
    public static boolean enablePrivateJingleSignal;

    // GoogleSetupInstructions -> GTalk
    public static ArrayList<String> gtalkSetupInstructions = new ArrayList<String>();

    // GoogleSetupInstructions -> GVoice
    public static ArrayList<String> gvoiceSetupInstructions = new ArrayList<String>();

    // GoogleURLs -> APIURLs -> CheckAccount
    private static String checkAccountUrl;
    /**
     * Unlike the getters below, this does not call ensureLoaded, so it returns null until some
     * parse has reached CheckAccount.
     */
    public static String getCheckAccountUrl() {
        return checkAccountUrl;
    }

    // GoogleTalk -> Host, Port
    private static String talkHost;
    private static int talkPort;

    // GoogleURLs -> APIURLs -> FetchSMS
    public static String fetchSmsUrl;

    // GoogleURLs -> APIURLs -> Login
    private static String apiLoginUrl;

    // GoogleURLs -> APIURLs -> SendSMS
    public static String sendSmsUrl;

    // GoogleURLs -> AutoSettingsURLs -> FinishCallback
    public static String finishCallbackUrl;

    // GoogleURLs -> AutoSettingsURLs -> Login
    public static String autoLoginUrl;

    // GoogleURLs -> AutoSettingsURLs -> LoginCallback
    public static String loginCallbackUrl;

    // GoogleURLs -> AutoSettingsURLs -> LoginHost
    public static String loginHostUrl;

    // GoogleURLs -> AutoSettingsURLs -> Logout
    public static String logoutUrl;

    // GoogleURLs -> AutoSettingsURLs -> Phone
    public static String phoneUrl;

    // GoogleURLs -> AutoSettingsURLs -> PhoneCallback
    public static String phoneCallbackUrl;

    // GoogleURLs -> AutoSettingsURLs -> SMS
    public static String smsUrl;

    // GoogleURLs -> AutoSettingsURLs -> SMSCallback
    public static String smsCallbackUrl;

    public static String invitationContentViaSms;

    public static int invitationTimeOut;

    // InviteServer: where invitations to GV Phone go
    public static String inviteServer;

    public static int accumulatedCallTime;
    public static int inviteMinCallTime;

    public static String messageSignatureContent;

    public static int firstTimeShow;
    public static int showInterval;

    /**
     * A null map is ignored: no fields change and loaded keeps its value.
     */
    public static void loadRemoteData(Map data) {
        if (data != null ){
            try {
                HSLog.d("ihskey", "data is "+data.toString());
                Map application = (Map) data.get("Application");

                Map callRatingAlert = (Map) application.get("CallRatingAlert");

                // Casting and unboxing fail on a missing or non-Integer value. A
                // NullPointerException or ClassCastException jumps to the catch block, and the
                // later fields are not set.
                callRatingMinCallTime = (Integer) callRatingAlert
                        .get("MinimumCallTime");
                callRatingProbability = (Integer) callRatingAlert
                        .get("Probility");

                disableAutoForwardingPhones = (Boolean) application
                        .get("DisableAutosettingForwardingPhones");
                enablePrivateJingleSignal = (Boolean) application.get("EnablePrivateJingleSignal");
                // clear() empties the sub-map that lives inside the caller's data, so these values
                // are gone from that map after the copy.
                callRatingAlert.clear();

                Map googleSetupInstructions = (Map) application
                        .get("GoogleSetupInstructions");
                // These assign the config's own list objects in place of the initial empty lists.
                // If a key is missing, the field becomes null without throwing.
                gtalkSetupInstructions = (ArrayList) googleSetupInstructions
                        .get("GTalk");
                gvoiceSetupInstructions = (ArrayList) googleSetupInstructions
                        .get("GVoice");
                googleSetupInstructions.clear();

                Map googleURLs = (Map) application.get("GoogleURLs");
                Map URLs = (Map) googleURLs.get("APIURLs");

                checkAccountUrl = (String) URLs.get("CheckAccount");
                fetchSmsUrl = (String) URLs.get("FetchSMS");
                apiLoginUrl = (String) URLs.get("Login");
                sendSmsUrl = (String) URLs.get("SendSMS");
                // The same local variable is reused for the AutoSettingsURLs map below. The outer
                // GoogleURLs map is cleared only after both sub-maps have been read.
                URLs.clear();

                URLs = (Map) googleURLs.get("AutoSettingsURLs");
                HSLog.d("ihskey", "AutoSettingsURLs data is "+URLs.toString());
                finishCallbackUrl = (String) URLs.get("FinishCallback");
                autoLoginUrl = (String) URLs.get("Login");
                loginCallbackUrl = (String) URLs.get("LoginCallback");
                loginHostUrl = (String) URLs.get("LoginHost");
                logoutUrl = (String) URLs.get("Logout");
                phoneUrl = (String) URLs.get("Phone");
                phoneCallbackUrl = (String) URLs.get("PhoneCallback");
                smsUrl = (String) URLs.get("SMS");
                smsCallbackUrl = (String) URLs.get("SMSCallback");

                invitationContentViaSms = (String) application
                        .get("InvitationContentViaSMS");
                invitationTimeOut = (Integer) application.get("InvitationTimeOut");
                inviteServer = (String) application.get("InviteServer");

                googleURLs.clear();

                Map talk = (Map) application.get("GoogleTalk");
                talkHost = (String) talk.get("Host");
                // The port must be stored as an Integer. A string value such as "5222" throws
                // ClassCastException, and parsing stops here.
                talkPort = (Integer) talk.get("Port");

                Map inviteAlert = (Map) application.get("InviteAlert");
                accumulatedCallTime = (Integer) inviteAlert
                        .get("AccumulatedCallTime");
                inviteMinCallTime = (Integer) inviteAlert.get("MinimumCallTime");

                inviteAlert.clear();
                Map signature = (Map) application.get("MessageSignature");

                messageSignatureContent = (String) signature.get("Content");
                firstTimeShow = (Integer) signature.get("FirstTimeShow");
                showInterval = (Integer) signature.get("ShowInterval");

                // Read from the application map itself, not from the signature map handled just
                // above.
                numberPressedForGV = (Integer) application.get("NumberPressedForAnsweringGoogleVoice");
                signature.clear();

                // get online status
                Map status = (Map)application.get("StatusSignature");
                statusShowInMo = (String)status.get("ShowInMo");
                statusShowInOtherClients =
                        (String)status.get("ShowInOtherClients");

                // This is the only place loaded becomes true, so reaching it means every key above
                // was read without an exception.
                loaded = true;
            } catch (Exception e) {
                // The failure is only printed. Callers still get whatever fields were set before
                // the exception.
                e.printStackTrace();
            }
        }
    }

    public static String getFetchSmsUrl() {
        ensureLoaded();
        return fetchSmsUrl;
    }

    public static String getApiLoginUrl() {
        ensureLoaded();
        return apiLoginUrl;
    }

    public static String getSendSmsUrl() {
        ensureLoaded();
        return sendSmsUrl;
    }

    public static String getTalkHost() {
        ensureLoaded();
        return talkHost;
    }

    public static int getTalkPort() {
        ensureLoaded();
        return talkPort;
    }

    public static int getNumberPressedForGV() {
        ensureLoaded();
        return numberPressedForGV;
    }

    public static String getStatusShowInMo() {
        ensureLoaded();
        return statusShowInMo;
    }

    public static String getStatusShowInOtherClients() {
        ensureLoaded();
        return statusShowInOtherClients;
    }

    private static void ensureLoaded() {
        // With no successful parse yet, every call to a guarded getter fetches and parses again.
        // If the config has no "Data" entry, loadRemoteData receives null and loaded stays false.
        if (!loaded) {
            Map data = HSRemoteConfig.sharedRemoteConfig().getData();
            loadRemoteData((Map) data.get("Data"));
        }
    }
}
