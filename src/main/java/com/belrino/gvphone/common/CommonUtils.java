/*
 * Static Android helpers share one application context for toasts, dialogs, notifications, network
 * and telephony checks, list sizing, guide images read from app-private files, one-time screen
 * metric setup and call controls. The appContext field is filled when the class loads, through
 * getAppContext, which prefers HSContext.context and falls back to MyApplication; toasts read the
 * field, while account() looks the context up again on each call. Place, answer, reject and
 * hang-up go through one shared call control object with the account string read from preferences,
 * while hold, mute and digits go straight to the XMPP session manager singleton. registerUser
 * builds a JSON request, encrypts and URL-encodes it into a query string, sends it asynchronously
 * and turns the reply into an analytics event.
 */
package com.belrino.gvphone.common;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.tellenix.XMPPSessionManager;
import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.chatlib.ChatContact;
import com.tormerio.chatlib.Data;
import com.tormerio.chatlib.domain.GTalkVcard;
import com.tormerio.url.loading.HSURLLoader;
import com.tormerio.url.loading.HSURLLoaderListener;
import com.tormerio.util.HSContext;
import com.tormerio.util.HSLog;
import com.tormerio.version.HSVersionControl;
import com.belrino.gvphone.MyApplication;
import com.belrino.gvphone.R;
import com.belrino.gvphone.callstaff.AudioRouteState;
import com.belrino.gvphone.contacts.CallControlBase;
import com.belrino.gvphone.contacts.GmailContactStore;
import com.belrino.gvphone.contacts.SplitCallControl;
import com.belrino.gvphone.ui.BaseActivity;
import com.belrino.gvphone.ui.CallingActivity;
import com.belrino.gvphone.ui.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.jivesoftware.smack.util.Base64;
import org.json.JSONObject;

public class CommonUtils {
    /**
     * Filled during static initialization, and rewritten by every later getAppContext call, since
     * that method stores its result here as a side effect; the toast helpers read this field as it
     * stands and never refresh it.
     */
    public static Context appContext = getAppContext();
    /**
     * Created once at class load and shared by placeCall, acceptAndAnswerCall, rejectCall and
     * hangUpCall, so all four act on the same control object.
     */
    private static final CallControlBase callControl = new SplitCallControl();

    /**
     * HSContext.context wins whenever it is non-null; MyApplication.getContext() is used only when
     * it is null, and the result is also stored in appContext and logged.
     */
    public static Context getAppContext() {
        appContext = HSContext.context;
        if (appContext == null) {
            appContext = MyApplication.getContext();
        }
        HSLog.i("context", "" + appContext);
        return appContext;
    }

    /**
     * Returns the Base64 text of the AES ciphertext, or null when either argument is null, when
     * the key is not exactly 16 characters, or when any of the caught crypto or encoding
     * exceptions occurs. The length check counts characters, but the key bytes come from the
     * platform default charset, so a 16-character key with non-ASCII characters yields more than
     * 16 bytes and ends in the InvalidKeyException branch. A key of 16 ASCII characters gives 16
     * bytes, which is an AES-128 key.
     */
    private static String encryptAes(String value, String key) {
        if (key == null || value == null) {
            return null;
        }
        if (key.length() != 16) {
            return null;
        }
        byte[] raw = key.getBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = null;
        String result = null;
        try {
            // The bare "AES" transformation leaves the mode and padding to the provider's
            // defaults.
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            // The plaintext is always encoded as UTF-8, whatever the device's default charset.
            byte[] encrypted = cipher.doFinal(value.getBytes("utf-8"));
            result = Base64.encodeBytes(encrypted);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Decodes the setup guide images for a user level from app-private files named in
     * RemoteSettings. Primary and unknown levels read gtalkSetupInstructions with the caller's
     * options; intermediate reads gvoiceSetupInstructions with default decoding; any other level
     * gets an empty list. A missing file stops the loop and returns what was read so far: with
     * names a, b, c and b missing, the list holds only a's bitmap. A file that cannot be decoded
     * adds null to the list, since decodeStream returns null in that case.
     */
    public static ArrayList loadImagesForUserType(int userType, BitmapFactory.Options options) {
        ArrayList images = new ArrayList<Bitmap>();
        if (userType == GVoiceSettings.levelPrimary || userType == GVoiceSettings.levelUnknown) {
            InputStream sin = null;
            try {
                for (String name : RemoteSettings.gtalkSetupInstructions) {
                    HSLog.d("ihsguide", "primary type , file name is " + name);
                    // Cleared before each open so that a failed open leaves no stream from an
                    // earlier pass for the finally block to close.
                    sin = null;
                    try {
                        sin = HSContext.context.openFileInput(name);
                        HSLog.d("ihsguide", "primary type , sin is " + sin);
                        images.add(BitmapFactory.decodeStream(sin, new Rect(-1, -1, -1, -1),
                                options));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        HSLog.d("ihsguide", "primary type , file not found ");
                        // a missing file ends loading with the images read so far
                        return images;
                    }

                    // Each stream is closed right after its decode, so at most one guide file is
                    // open at a time.
                    if (null != sin) {
                        try {
                            sin.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (sin != null) {
                                try {
                                    sin.close();
                                } catch (Exception ne) {
                                    ne.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } finally {
                // Runs both on the early return and on any unchecked exception from decoding,
                // closing the last stream that was opened.
                if (sin != null) {
                    try {
                        sin.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (sin != null) {
                            try {
                                sin.close();
                            } catch (Exception ne) {
                                ne.printStackTrace();
                            }
                        }
                    }
                }
            }
        } else if (userType == GVoiceSettings.levelIntermediate) {
            InputStream sin = null;
            try {
                // Same loop as the primary branch, but over the second name list and without
                // decode options or a padding rectangle.
                for (String name : RemoteSettings.gvoiceSetupInstructions) {
                    HSLog.d("ihsguide", "intermediate type , file name is " + name);
                    sin = null;
                    try {
                        sin = HSContext.context.openFileInput(name);
                        images.add(BitmapFactory.decodeStream(sin));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        HSLog.d("ihsguide", "intermediate type , file not found ");
                        // a missing file ends loading with the images read so far
                        return images;
                    }

                    if (null != sin) {
                        try {
                            sin.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (sin != null) {
                                try {
                                    sin.close();
                                } catch (Exception ne) {
                                    ne.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } finally {
                if (sin != null) {
                    try {
                        sin.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (sin != null) {
                            try {
                                sin.close();
                            } catch (Exception ne) {
                                ne.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return images;
    }

    /**
     * Uses the shared appContext rather than a caller's context, so it can be called from code
     * that holds no activity; the argument is a string resource id.
     */
    public static final void showToast(int resId) {
        Toast.makeText(appContext,
                resId,
                Toast.LENGTH_SHORT)
                .show();
    }


    /**
     * Shows a non-cancelable dialog with one OK button that only dismisses it, titled with the app
     * name. The context must be a BaseActivity, because the dialog is registered in that
     * activity's dialogs list before it is shown.
     */
    public static final void showAlertDialog(Context context, int msgId) {
        String message = context.getResources().getString(msgId);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setTitle(R.string.app_name);
        dialog.setIcon(R.drawable.ic_launcher);
        // Any context that is not a BaseActivity makes this cast throw ClassCastException before
        // the dialog appears.
        BaseActivity baseActivity = (BaseActivity) context;
        baseActivity.dialogs.add(dialog);
        dialog.show();
    }

    /**
     * The broadcast carries only the action and is sent only while this app's package owns the top
     * task; otherwise it is dropped without notice.
     */
    public static void sendActionBroadcast(Context context, String action) {
        boolean isInForeground = CommonUtils.isAppInForeground(context);
        if (isInForeground) {
            Intent intent = new Intent();
            intent.setAction(action);
            context.sendBroadcast(intent);
        }
    }


    /**
     * Sets the list's height to the sum of its rows plus the dividers between them. For example, 3
     * rows of 50 px with a 2 px divider give 150 + 2 × 2 = 154 px. With no rows the formula gives
     * minus one divider height; with no adapter nothing changes.
     */
    public static void fitListViewHeight(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int totalHeight = 0;
            int length = listAdapter.getCount();
            for (int i = 0; i < length; i++) {
                // Passing null as the convert view inflates a fresh view for every row, and
                // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height
                // regardless of the list's width.
                View listItem = listAdapter.getView(i, null, listView);
                // 计算子项View 的宽高
                listItem.measure(0, 0);
                // 统计所有子项的总高度
                totalHeight += listItem.getMeasuredHeight();
            }

            // The list must already have layout params, which means it is attached to a parent.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
        }
    }


    /**
     * String form of the toast helper; it also uses the shared appContext.
     */
    public static final void showToast(String msg) {
        Toast.makeText(appContext,
                msg,
                Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Accepts only A–Z and a–z; digits, punctuation and accented or other non-ASCII letters all
     * give false.
     */
    public static boolean isAsciiLetter(char ch) {
        if ('A' <= ch && ch <= 'Z') {
            return true;
        }
        if ('a' <= ch && ch <= 'z') {
            return true;
        }
        return false;
    }

    /**
     * True only when there is an active network and it reports itself available; with no active
     * network the result is false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo != null) {
            return mNetworkInfo.isAvailable();
        }
        return false;
    }


    /**
     * Gives the index letter for a name: the first character after trimming, upper-cased, if it is
     * an ASCII letter, otherwise "*". For example "  bob" gives "B", "7up" gives "*", and null or
     * blank text gives "*".
     */
    public static String getInitialLetter(String text) {
        String letter = "*";
        if (text == null) {
            return letter;
        }
        text = text.trim();
        if (text.length() == 0) {
            return letter;
        }
        char c = text.charAt(0);
        if (isAsciiLetter(c)) {
            c = Character.toUpperCase(c);
            letter = "" + c;
        }
        return letter;
    }

    /**
     * Posts an ongoing notification that the user cannot clear. A what of 0 opens MainActivity
     * with CLEAR_TOP, 1 opens CallingActivity, and any other value leaves the content intent null,
     * so tapping does nothing.
     */
    public static void showBackNotification(Context context, int what) {
        NotificationManager notifyManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notify = new Notification();
        PendingIntent intent2start = null;
        String appName = context.getString(R.string.app_name);
        notify.icon = R.drawable.ic_notify;
        notify.flags |= Notification.FLAG_NO_CLEAR;
        notify.flags |= Notification.FLAG_ONGOING_EVENT;

        switch (what) {
            case 0:
                Intent launchIntent = new Intent(context, MainActivity.class);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent2start = PendingIntent.getActivity(context, 0,
                        launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;


            case 1:
                HSLog.d("backNotify", "---BACK_NOTIFY_SWITCH_TO_CALLING----");
                launchIntent = new Intent(context, CallingActivity.class);
                intent2start = PendingIntent.getActivity(context, 0,
                        launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;

        }
        String tip = context.getString(R.string.enter_to_app);
        notify.setLatestEventInfo(context, appName, tip, intent2start);
        // The fixed id 113 means each call replaces the notification already shown instead of
        // adding another.
        notifyManager.notify(113, notify);
    }

    /**
     * Reports the phone's own call state: off-hook or ringing count as in a call, idle does not.
     * It reads HSContext.context, which must be set.
     */
    public static boolean isPhoneInCall() {
        TelephonyManager telephonyManager = (TelephonyManager) HSContext.context
                .getSystemService(Context.TELEPHONY_SERVICE);
        int callState = telephonyManager.getCallState();
        switch (callState) {
            case TelephonyManager.CALL_STATE_OFFHOOK:
            case TelephonyManager.CALL_STATE_RINGING:
                return true;
            default:
                return false;
        }
    }

    /** The call controls of the call screen, on the call under way (a Talk friend or, by Google Voice, a number). */
    public static void placeCall(String number) {
        // The number is passed along with the account read from preferences at the moment of the
        // call.
        callControl.placeCall(number, account());
    }

    /**
     * Answers through the shared call control, with the account looked up again for this call.
     */
    public static void acceptAndAnswerCall() {
        callControl.answerCall(account());
    }

    /**
     * Rejects through the shared call control, with the current account.
     */
    public static void rejectCall() {
        callControl.rejectCall(account());
    }

    /**
     * Ends the call through the shared call control, with the current account.
     */
    public static void hangUpCall() {
        callControl.endCall(account());
    }

    /**
     * A new PrefsStore is built on every call, so the account always reflects the value currently
     * stored under "avatar".
     */
    private static String account() {
        return new PrefsStore(getAppContext()).getString("avatar");
    }

    /**
     * The argument given to hold is the route state's Bluetooth flag; XMPPSessionManager.instance
     * must already exist when this runs.
     */
    public static void holdCall(AudioRouteState state) {
        XMPPSessionManager.instance.hold(state.isBluetoothOn());
    }

    /**
     * The route state's microphone-muted flag is passed to the session's mute call as it is.
     */
    public static void muteCall(AudioRouteState state) {
        XMPPSessionManager.instance.mute(state.isMicrophoneMuted());
    }

    /**
     * The key code is forwarded unchanged as the DTMF tone to send on the XMPP session.
     */
    public static void sendDigit(int keyCode) {
        XMPPSessionManager.instance.sendDTMF(keyCode);
    }

    /**
     * Checks that every guide file for the level can be opened, without reading any of them. The
     * first missing file gives false; an empty name list gives true, and any level other than
     * primary, unknown or intermediate gives true without checking. Each stream is closed in the
     * finally block right after it opens.
     */
    public static boolean hasFilesForUserType(int userType) {
        if (userType == GVoiceSettings.levelPrimary || userType == GVoiceSettings.levelUnknown) {
            for (String name : RemoteSettings.gtalkSetupInstructions) {
                HSLog.d("ihsguide", "server file name is " + name);
                InputStream sin = null;
                try {
                    sin = HSContext.context.openFileInput(name);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    HSLog.d("ihsguide", "file not exist, name = " + name);
                    return false;
                } finally {
                    if (null != sin) {
                        try {
                            sin.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (sin != null) {
                                try {
                                    sin.close();
                                } catch (Exception ne) {
                                    ne.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            return true;
        } else if (userType == GVoiceSettings.levelIntermediate) {
            for (String name : RemoteSettings.gvoiceSetupInstructions) {
                HSLog.d("ihsguide", "file name = " + name);
                InputStream sin = null;
                try {
                    sin = HSContext.context.openFileInput(name);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    HSLog.d("ihsguide", "file not exist, name = " + name);
                    return false;
                } finally {
                    if (null != sin) {
                        try {
                            sin.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (sin != null) {
                                try {
                                    sin.close();
                                } catch (Exception ne) {
                                    ne.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Compares the package of the top activity in the most recent task with this app's package; a
     * null context or no task list gives false.
     */
    public static boolean isAppInForeground(Context context) {
        String topActivityPackageName = null;
        if (context == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1);
        if (runningTaskInfo != null) {
            ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
            topActivityPackageName = componentInfo.getPackageName();
            if (Data.isDebugging()) {
                Log.i("cmpname", "cmpname:" + componentInfo);
            }
        }

        return (topActivityPackageName == null) ?
                false : topActivityPackageName.equals(context.getPackageName());
    }

    /**
     * Copies the stream into memory in 1 KB chunks until read returns -1, then closes the buffer
     * and the caller's stream before returning the bytes. An IOException from reading reaches the
     * caller.
     */
    private static byte[] readStreamFully(InputStream sin) throws
            IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = sin.read(buffer)) != -1) {
            bout.write(buffer, 0, len);
        }
        bout.flush();
        byte[] bytes = bout.toByteArray();
        if (bout != null) {
            try {
                bout.close();
            } catch (Exception e) {
                e.printStackTrace();
                if (bout != null) {
                    try {
                        bout.close();
                    } catch (Exception ne) {
                        ne.printStackTrace();
                    }
                }
            }
        }
        if (sin != null) {
            try {
                sin.close();
            } catch (Exception e) {
                e.printStackTrace();
                if (sin != null) {
                    try {
                        sin.close();
                    } catch (Exception ne) {
                        ne.printStackTrace();
                    }
                }
            }
        }
        return bytes;
    }

    /**
     * Returns the class name of the top activity in the most recent task, or null when no task
     * list or no component is reported.
     */
    public static String getTopActivityClassName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1);
        ComponentName componentInfo = null;
        if (runningTaskInfo != null) {
            componentInfo = runningTaskInfo.get(0).topActivity;
        }
        if (componentInfo != null) {
            return componentInfo.getClassName();
        } else {
            return null;
        }
    }

    /**
     * Runs only while lastNotifyId is 0 and then sets it to 1, 2 or 3 by screen width, so later
     * calls do nothing. It needs HSContext.activity for the display metrics. Examples: 720×1280
     * falls in bucket 3; 480×800 in bucket 2; 480×640 in bucket 2 with muted set to true; 320×480
     * in bucket 1.
     */
    public static void initScreenMetrics() {
        if (GVoiceSettings.lastNotifyId == 0) {
            GVoiceSettings.muted = false;
            DisplayMetrics metrics = new DisplayMetrics();
            HSContext.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // fadeAlpha is set to the display's scaled density as reported.
            GVoiceSettings.fadeAlpha = metrics.scaledDensity;

            DebugLog.d("belrino", "density:" + metrics.scaledDensity + "height:" + metrics.heightPixels +
                    "width:" + metrics.widthPixels + "densityDpi" + metrics.densityDpi);
            if (metrics.widthPixels >= 720) {
                GVoiceSettings.lastNotifyId = 3;
                GVoiceSettings.dimensionScale = 0.33132530120481927f;
                GVoiceSettings.offsetScale = 0.33132530120481927f;
            } else if (metrics.widthPixels >= 480) {
                if (metrics.widthPixels == 480 && metrics.heightPixels == 640) {
                    GVoiceSettings.muted = true;
                }
                GVoiceSettings.lastNotifyId = 2;
                GVoiceSettings.dimensionScale = 0.3484162895927602f;
                GVoiceSettings.offsetScale = 0.36199095022624433f;
            } else {
                GVoiceSettings.lastNotifyId = 1;
                GVoiceSettings.dimensionScale = 0.3469387755102041f;
                GVoiceSettings.offsetScale = 0.3557046979865772f;
            }
        }
    }

    /**
     * Builds a JSON object with the action, package name, platform and user id, encrypts it,
     * URL-encodes it and sends it as the data query parameter in an asynchronous request. Any
     * exception while building or sending is caught and logged, and no request goes out. If
     * encryption returns null, the URL encoding throws and that catch ends the method.
     */
    public static void registerUser(String userId) {
        JSONObject registerObj = new JSONObject();
        try {
            registerObj.put("action", "register");
            registerObj.put("bundleId", HSVersionControl.sharedVersionControl().getAppPackageName());
            registerObj.put("platform", "Android");
            registerObj.put("userID", userId);
            StringBuffer sb = new StringBuffer();
            // The endpoint is picked by the HSLog debugging flag.
            if (HSLog.isDebugging()) {
                sb.append("http://dev-server.example:8080/mo/user");
            } else {
                sb.append("http://api-server.example/mo/user");
            }
            sb.append("?data=");
            HSLog.d("ihsmonkey", "json data is " + registerObj.toString());
            String encrypresult = encryptAes(registerObj.toString(),
                    "YOUR_AES_KEY_16B");
            HSLog.d("ihsmonkey", "after encrypte, json data is " + encrypresult);
            // Base64 output can contain '+', '/' and '=', which must be percent-encoded to travel
            // inside a query value.
            encrypresult = URLEncoder.encode(encrypresult, "utf-8");
            HSLog.d("ihsmonkey", "after urlencoder, json data is " + encrypresult);
            sb.append(encrypresult);
            HSURLLoader urlLoader = new HSURLLoader(new HSURLLoaderListener() {
                @Override
                public void urlLoaderDidFinishLoading(HSURLLoader loader) {
                    HSLog.d("ihsmonkey", "send invite request successed, data is " + loader.getData());
                    try {
                        byte[] data = readStreamFully(loader.getData());
                        JSONObject result = new JSONObject(new String(data)).getJSONObject("data");
                        HSLog.d("ihsmonkey", "return data is " + result.toString());
                        Map<String, String> parameters = new HashMap<String, String>();
                        if (Integer.valueOf(result.getString("isInvited")) == 0) {
                            parameters.put("VirusInvitee", "NO");
                        } else {
                            parameters.put("VirusInvitee", "YES");
                            // Treats the two dates as millisecond counts. For example, a 90-minute
                            // gap gives 90 minutes and 0 days, so "1d"; 4320 minutes gives 3 days,
                            // so "1w". "1d" covers 61 minutes up to 2879 minutes, since diffDays
                            // stays 1 until 2880. A zero or negative gap matches no earlier branch
                            // and falls to "1m+".
                            int diifMinutes = (int) ((Long.parseLong(result.getString("currentDate")) - Long.parseLong(result.getString("invitedDate"))) / (60 * 1000));
                            int diffDays = diifMinutes / (60 * 24);
                            if (diifMinutes > 0 && diifMinutes <= 60) {
                                parameters.put("CycleTime", "1h");
                            } else if (diifMinutes > 60 && diffDays <= 1) {
                                parameters.put("CycleTime", "1d");
                            } else if (diffDays > 1 && diffDays <= 7) {
                                parameters.put("CycleTime", "1w");
                            } else if (diffDays > 7 && diffDays <= 30) {
                                parameters.put("CycleTime", "1m");
                            } else {
                                parameters.put("CycleTime", "1m+");
                            }
                        }
                        HSAnalytics.sharedAnalytics().logEvent("Friends_Invitation_Verfied", parameters);
                        HSLog.d("ihsflurry", "Friends_Invitation_Verfied = " + parameters.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void didFailWithError(HSURLLoader loader, Exception error) {
                    HSLog.d("ihsmonkey", "send invite request failed, error is " + error.getMessage());
                }

            });
            urlLoader.requestData(sb.toString());
        } catch (Exception num) {
            num.printStackTrace();
        }
    }

    /**
     * Returns one of three labels, "WiFi", "Celluar" or "NotReachable". No active network, or
     * background data turned off, gives "NotReachable" at once. A mobile network counts as
     * "Celluar" only on the UMTS subtype while not roaming; every other mobile subtype, and
     * roaming, gives "NotReachable".
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String netWorkType = "NotReachable";

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null || !connectivityManager.getBackgroundDataSetting()) {
            netWorkType = "NotReachable";
            return netWorkType;
        }

        int nType = activeNetworkInfo.getType();
        int nSubType = activeNetworkInfo.getSubtype();

        if (nType == ConnectivityManager.TYPE_WIFI) {
            netWorkType = "WiFi";
        } else if (nType == ConnectivityManager.TYPE_MOBILE
                && nSubType == TelephonyManager.NETWORK_TYPE_UMTS
                && !telephonyManager.isNetworkRoaming()) {
            netWorkType = "Celluar";
        } else {
            netWorkType = "NotReachable";
        }

        return netWorkType;
    }

    public static void saveContactAvatar(String number) {
        GTalkVcard vcard = ChatContact.getGtalkVard(number);
        final byte[] avatar = vcard.getAvatar();
        ContentValues values = new ContentValues();
        // The vcard returned for the number must be non-null, since it is used at once. Its avatar
        // bytes, avatar hash and formatted name are passed to the store together with a fresh,
        // empty ContentValues.
        GmailContactStore.saveVcard(number, avatar, vcard.getAvatarHash(), vcard.getFormatterName(), values);
        if (avatar != null) {
            Bitmap b = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
            if (b != null) {
                b.recycle();
            }
        }
    }
}
