package com.belrino.moplusapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.belrino.moplusapp.common.CallNotifier;
import com.belrino.moplusapp.common.ThemeManager;
import com.belrino.moplusapp.invite.InformActivity;
import com.belrino.moplusapp.prov.CapabilityActivity;
import com.belrino.moplusapp.prov.CongratulationActivity;
import com.belrino.moplusapp.setting.SettingActivity;
import com.belrino.moplusapp.setting.SipSignatureActivity;
import com.belrino.moplusapp.ui.MainActivity;
import com.belrino.tiger.api.TigerManager;
import com.belrino.tiger.util.CountryCodeProvider;
import com.tormerio.commons.config.ConfigUtils;

import java.util.Arrays;
import java.util.Locale;

/** What screens share: their set-up, the steps of the sign-in and set-up flows, the phone's country and network. */
public class ActivityHelper {

    /** Volume keys on MoPlus's screens set the call volume. */
    public static void prepareActivity(Activity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    public static void init(Activity activity) { prepareActivity(activity); }

    public static void register(Activity activity) { prepareActivity(activity); }

    /** The chosen wallpaper behind the screen. */
    public static void applyTheme(Activity activity) {
        prepareActivity(activity);
        activity.getWindow().setBackgroundDrawable(ThemeManager.getInstance().getBackground());
    }

    /** A new session: the account's state, calls and messages are read again from the server. */
    public static void onSessionStart() {
        TigerManager.getInstance().getAccountService().refreshAccount();
    }

    public static void updateNotification() {
        if (!CallNotifier.getInstance().isShowInNotificationCenter()) {
            CallNotifier.getInstance().cancel();
        }
    }

    /** The next step of a flow. After signing in: what a Google account can do now, the name others see, then the
     *  congratulation, which opens the home screen; other flows go back to the screen they started from. */
    public static void startNextActivity(Activity activity, AppConfig.PreviousFunction previous) {
        Class<?> next = previous == AppConfig.PreviousFunction.SETTING ? SettingActivity.class : MainActivity.class;
        if (previous == AppConfig.PreviousFunction.PROVISION) {
            int step = Arrays.<Class<?>>asList(CapabilityActivity.class, InformActivity.class, SipSignatureActivity.class)
                    .indexOf(activity.getClass());
            if (step < 0 && TigerManager.getInstance().getAccountService().getGTalkAccount() != null) {
                next = CapabilityActivity.class;
            } else if (step < 2 && !activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                    .getBoolean("sharepref_key_is_set_displayname", false)) {
                next = SipSignatureActivity.class;
            } else {
                next = CongratulationActivity.class;
            }
        }
        Intent intent = new Intent(activity, next);
        intent.putExtra("previous_function", previous);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    public static void startNextStep(Activity activity, AppConfig.PreviousFunction previous, boolean skipped) {
        startNextActivity(activity, previous);
    }

    public static void startForPreviousFunction(Activity activity, AppConfig.PreviousFunction previous) {
        startNextActivity(activity, previous);
    }

    public static void openPreviousFunction(Activity activity, AppConfig.PreviousFunction previous) {
        startNextActivity(activity, previous);
    }

    /** Offers the free test call once, to an account with a number that has not tried it. */
    public static void showFirstCallTest(Activity activity, AppConfig.PreviousFunction previous, boolean fromStart) {
        if (activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getString("already_test_call", null) == null) {
            Intent intent = new Intent().setClassName(activity, "com.belrino.moplusapp.call.FirstCallActivity");
            intent.putExtra("previous_function", previous);
            activity.startActivity(intent);
        }
    }

    public static void completeFirstCall(Activity activity) {
        activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("already_test_call", "test_call_status_shown").commit();
    }

    public static void onTestCallFinished(Activity activity) {
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    public static String getConfigString(String... path) {
        return ConfigUtils.getString(path);
    }

    public static String getConfigText(String... path) { return getConfigString(path); }

    public static String getRegion() {
        return CountryCodeProvider.region();
    }

    public static String getCountryCode() { return getRegion(); }

    public static String getDefaultCountryCode(Context context) { return getRegion(); }

    public static String getLocaleCountryCode() {
        return Locale.getDefault().getCountry();
    }

    /** "1.2.3" as 1002003, for comparing versions; 0 for none. */
    public static long versionToNumber(String version) {
        long number = 0;
        String[] parts = version == null ? new String[0] : version.split("\\.");
        for (int i = 0; i < 3; i++) {
            number *= 1000;
            if (i < parts.length && parts[i].matches("\\d+")) {
                number += Long.parseLong(parts[i]);
            }
        }
        return number;
    }

    public static void getScreenSize(Activity activity, int[] size) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        size[0] = metrics.widthPixels;
        size[1] = metrics.heightPixels;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkReachable(Context context) { return isNetworkAvailable(context); }

    /** 2, 3 or 4 for the mobile network's generation; 4 on Wi-Fi. */
    public static int getNetworkGeneration(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return 4;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 4;
            default:
                return 3;
        }
    }

    /** Whether the phone itself is in a call. */
    public static boolean isInCall(Context context) {
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getMode() == AudioManager.MODE_IN_CALL;
    }

    public static void setSpeakerOn(Context context, boolean on) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(on);
    }

    public static void sendEmail(Activity activity, String[] to, String subject, String body, String[] cc, Uri attachment) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(intent);
    }

    /** Opens the phone's SMS app with the message to the numbers, ";"-separated. */
    public static void sendSms(Activity activity, String numbers, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + numbers));
        intent.putExtra("sms_body", body);
        activity.startActivity(intent);
    }
}
