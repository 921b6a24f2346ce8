/*
 * Turns the push bundle carried in the launching Intent, stored under the package name plus
 * "iHSPushTag", into either an alert flag or a single action. An action code is an
 * HSPushActionType ordinal: redirect reads the first comma-separated entry of "Actions", while
 * alertBtnClick takes a button index from its caller and reads mBundle. Actions open a URL, a
 * market page, an email composer or another activity, and each launch logs analytics first. The
 * static instance and mBannerBundle are shared across instances, and onDestroy clears both
 * bundles.
 */
package com.tormerio.session;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.alerts.HSAlert;
import com.tormerio.util.HSContext;
import com.tormerio.util.HSLog;
import com.tormerio.util.HSMarket;

/**
 * Activity to perform action according to Bundle received from remote push notification
 *
 */
public class HSPushActionActivity extends HSActivity {
        /**
         * Static fallback that onResume passes to redirect when the Intent has no push bundle;
         * onDestroy empties it. An empty bundle has no "Actions", so the split inside redirect
         * throws and its catch swallows the error.
         */
        public static Bundle mBannerBundle = new Bundle();
    /**
     * Set by onResume from the Intent; alertBtnClick reads its keys, so that method needs a resume
     * that found a bundle, except for OK and Cancel, which never read it.
     */
    protected Bundle mBundle;
    /**
     * Reset to false on every resume and set true only when AlertType is 1.
     */
    private boolean showAlert = false;

    /**
     * Returns the last created instance; alertBtnClick sets it back to null, so callers can get
     * null.
     */
    public static HSPushActionActivity getInstance() {
        return instance;
    }

    /**
     * Logs two events per action; for example "GotoUrl" becomes
     * "HSPushAlert_Message_GotoUrl_Clicked". The second event reads the package name from
     * HSContext.context, so that field must already be set, as HSActivity.onCreate ensures.
     */
    private void actionAnalytics(final Context ctxt, final String actionName) {
        HSAnalytics.sharedAnalytics().logEvent("HSPushAlert_Message_"+actionName+"_Clicked");

        HSAnalytics.sharedAnalytics().trackGoogleEvent("iHandyAlerts_Events", "iHandyAlerts_PushAlert_MarketingType_"+actionName+"_Invoked", HSContext.context.getPackageName(), 1L);
    }

    private void emailTo(Context ctxt, String address, String subject, String mailBody) {

        // A null address skips everything, including analytics; a null subject or body simply
        // leaves that extra off.
        if (address != null) {

            try {
                actionAnalytics(ctxt, "SendEmail");

                Uri uri = Uri.parse("mailto:" + address);
                Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, uri);

                if (subject != null) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                }
                if (mailBody != null) {
                    intent.putExtra(Intent.EXTRA_TEXT, mailBody);
                }

                // NEW_TASK lets a non-activity context start the mail screen, and CLEAR_TOP reuses
                // an existing instance in that task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                ctxt.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Analytics are logged before parsing, so an event is recorded even when the launch then fails
     * and its exception is swallowed.
     */
    private void gotoUrl(String url) {
        try {
            actionAnalytics(getApplicationContext(), "GotoUrl");

            Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(url));
            startActivity(myIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected static HSPushActionActivity instance;

    protected void alertBtnClick(int iIndex) {
        // iIndex must be 0 to 7; anything else throws ArrayIndexOutOfBoundsException, which
        // nothing here catches, and instance is then left set. For example, 2 maps to ActionURL.
        HSPushActionType type = HSPushActionType.values()[iIndex];

        switch (type) {
            case ActionOK:
            case ActionCancel:
                break;
            case ActionURL: {
                String url = mBundle.getString("URL");
                if (url != null)
                    gotoUrl(url);

            }
            break;
            case ActionRate: {
                String market = mBundle.getString("Market");
                if (HSMarket.checkMarket(market)) {
                    String url = HSMarket.getDownloadAppUrl(market);
                    String pkg = mBundle.getString("Package");
                    try {
                        HSMarket.downloadMarket(url, pkg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Rating is turned off whether or not the market check passed.
                HSAlert.sharedAlert().setNoRate();
            }
            break;
            case ActionNotRate:
                HSAlert.sharedAlert().setNoRate();
                break;
            case ActionDownload: {
                String market = mBundle.getString("Market");
                // An unrecognised market makes Download a no-op.
                if (!HSMarket.checkMarket(market))
                    break;

                String url = HSMarket.getDownloadAppUrl(market);

                String pkg = mBundle.getString("Package");
                try {
                    HSMarket.downloadMarket(url, pkg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case ActionMailTo: {
                // Mail to
                String mailto = mBundle.getString("Mailto");
                String subject = mBundle.getString("MailSubject");
                String mailbody = mBundle.getString("MailBody");

                final String EOL = "\n";
                StringBuffer info = new StringBuffer();

                // Three newlines go in front of the body, so "Hi" becomes "\n\n\nHi".
                info.append(EOL);
                info.append(EOL);
                info.append(EOL);
                info.append(mailbody);

                mailbody = info.toString();
                emailTo(this, mailto, subject, mailbody);

            }
            break;
            case ActionOpen:
            {
                String ai = mBundle.getString("Package");
                String activity = mBundle.getString("Activity");
                String intent_filter = mBundle.getString("IntentFilter");
                // An explicit component wins when Package is longer than 3 characters and Activity
                // longer than 4; for example, Package "a.b" falls through to the IntentFilter
                // action instead.
                if (ai != null && ai.length() > 3
                        && activity != null && activity.length() > 4) {
                    startActivity(this, ai, activity);
                }
                else if(intent_filter !=null) {
                    startActivity(this, intent_filter);
                }
            }
            break;
            default:
                break;
        }

        // Reached after every action that does not throw, so getInstance returns null after a
        // button is handled.
        instance = null;
    }

    /**
     * Does nothing in this class; onResume calls it on every path except AlertType 1.
     */
    protected void closeSelf() {
    }

    public boolean isShowAlert() {
        return showAlert;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // requestWindowFeature must run before any content view is set, so it comes right after
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        // These flags let the screen appear over the lock screen, dismiss the keyguard, wake the
        // display and keep it on.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing mBundle also empties the Bundle held by the Intent, because it is the same
        // object that getBundleExtra returned.
        if(mBundle != null)
            mBundle.clear();
        this.getIntent().removeExtra(new StringBuilder(getPackageName()).append("iHSPushTag").toString());

        //for banner placement
        mBannerBundle.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showAlert = false;

        Intent intent = this.getIntent();
        // The key is the package name followed by "iHSPushTag"; for the package "a.b" it is
        // "a.biHSPushTag".
        Bundle bundle = intent.getBundleExtra(new StringBuilder(getPackageName()).append("iHSPushTag").toString());
        if (bundle != null) {
            mBundle = bundle;
            // getInt returns 0 when AlertType is missing, so such bundles take the default branch
            // and only call closeSelf.
            switch (bundle.getInt("AlertType")) {
            case 1:
            {
                showAlert = true;
                break;
            }
            case 2: {
                // invoke actions by the bundle data
                HSLog.d("ihsgcmpart",
                        "received bundle data is " + bundle.toString());
                redirect(getApplicationContext(), bundle);
                closeSelf();
            }
                break;
            default:
            {
                closeSelf();
                break;
            }
            }
        } else {
            if (mBannerBundle != null) {
                redirect(getApplicationContext(), mBannerBundle);
            }

            closeSelf();
        }
    }

    /**
     * Only the first action is used; for example, "Actions" = "3,5" yields 3, which is ActionRate.
     * A missing key, a non-numeric entry or an index outside 0 to 7 throws inside the try and is
     * printed. OK and Cancel reach the empty default.
     */
    private void redirect(Context ctxt, Bundle bundle) {
        String actions = bundle.getString("Actions");
        try {

            String[] actionArray = actions.split(",");
            HSLog.d("ihsgcmpart", "zero action is  " + actionArray[0]);
            int actionIndex = Integer.valueOf(actionArray[0]);
            HSPushActionType actionType = HSPushActionType.values()[actionIndex];
            HSLog.d("ihsgcmpart", "action type is " + actionType);
            switch (actionType) {
                case ActionURL: {
                    String url = bundle.getString("URL");
                    if (url != null)
                        gotoUrl(url);
                }
                break;
                case ActionRate: {
                    String market = bundle.getString("Market");
                    if (HSMarket.checkMarket(market)) {
                        String url = HSMarket.getDownloadAppUrl(market);
                        String pkg = bundle.getString("Package");
                        try {
                            HSMarket.downloadMarket(url, pkg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    HSAlert.sharedAlert().setNoRate();
                }
                break;
                case ActionNotRate:
                    HSAlert.sharedAlert().setNoRate();
                    break;
                case ActionDownload: {
                    String market = bundle.getString("Market");
                    if (!HSMarket.checkMarket(market))
                        break;

                    String url = HSMarket.getDownloadAppUrl(market);

                    String pkg = bundle.getString("Package");
                    try {
                        HSMarket.downloadMarket(url, pkg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case ActionMailTo: {
                    // Mail to
                    String mailto = bundle.getString("Mailto");
                    String subject = bundle.getString("MailSubject");
                    String mailbody = bundle.getString("MailBody");

                    final String EOL = "\n";
                    StringBuffer info = new StringBuffer();

                    info.append(EOL);
                    info.append(EOL);
                    info.append(EOL);
                    info.append(mailbody);

                    mailbody = info.toString();
                    emailTo(this, mailto, subject, mailbody);
                }
                break;
                case ActionOpen:
                {
                    String ai = bundle.getString("Package");
                    String activity = bundle.getString("Activity");
                    String intent_filter = bundle.getString("IntentFilter");
                    if (ai != null && ai.length() > 3
                            && activity != null && activity.length() > 4) {
                        startActivity(this, ai, activity);
                    }
                    else if(intent_filter !=null) {
                        startActivity(this, intent_filter);
                    }
                }
                break;
                default:
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an implicit Intent that has only an action and starts it from this activity, not from
     * ctxt, with no flags; ctxt is passed only to actionAnalytics.
     */
    private void startActivity(Context ctxt, String intent_filter) {

        if (intent_filter != null) {
            try {
                HSLog.d("ihsgcmpart", "use intent filter to start activity, action is " + intent_filter);
                actionAnalytics(ctxt, "StartActivity");

                Intent intent = new Intent();
                intent.setAction(intent_filter);
                startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Requires both names; the explicit Intent is started through ctxt with NEW_TASK and
     * CLEAR_TOP, and a missing class is printed and ignored.
     */
    private void startActivity(Context ctxt, String pkg_name, String cls_name) {

        if (pkg_name != null && cls_name != null) {
            try {
                actionAnalytics(ctxt, "StartActivity");
                Intent intent = new Intent();
                intent.setClassName(pkg_name, cls_name);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                ctxt.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
