/*
 * Loads alert definitions from a remote plist, combines them with a bundled asset plist, and hands
 * them to the shared message, update, rate and promote alert objects (first-launch data goes to
 * the update one). startAlert resets state and builds an HSPlistLoader with this object as its
 * listener. The finished or failed callback then fills those objects and notifies the
 * HSAlertListener. A later showAlertView call picks the first eligible alert in a fixed priority
 * order and shows it in an HSAlertView. The static alertType and the alertViewShown flag are
 * shared with HSAlertView, whose click handler reads the former and clears the latter.
 */
package com.tormerio.alerts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.session.HSSessionConstant;
import com.tormerio.tips.PersistantDataManager;
import com.tormerio.url.loading.HSPlistLoader;
import com.tormerio.url.loading.HSPlistLoaderListener;
import com.tormerio.url.loading.HSRemoteConfig;
import com.tormerio.util.HSContext;
import com.tormerio.util.HSLog;
import com.tormerio.util.HSPlistFile;
import com.tormerio.util.HSPreference;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HSAlert implements HSAlertViewListener, HSPlistLoaderListener {

    public static final String TAG = "iHSAlertLibrary";

    public static final String BundlePlistExtension = "plist";

    /**
     * Conditions holds an optional Default dict and an optional Regional list; each Regional entry
     * carries a Regions list of country codes.
     */
    public static final String ConditionsKey = "Conditions";
    public static final String DefaultConditionKey = "Default";
    public static final String RegionalConditionKey = "Regional";
    public static final String RegionsKey = "Regions";

    /**
     * Keys inside each action dict; Type holds an HSAlertActionType ordinal that
     * HSAlertView.onClick parses.
     */
    public static final String ActionsKey = "Actions";
    public static final String ActionTextKey = "Text";
    public static final String ActionTypeKey = "Type";
    public static final String ActionURLKey = "URL";
    public static final String ActionNormalStateKey = "NormalState";
    public static final String ActionHighlightedStateKey = "HighlightedState";

    /**
     * Alert names the displayable dict inside each alert section; Title and Body may be a plain
     * string or a language-to-string dict.
     */
    public static final String AlertKey = "Alert";
    public static final String TitleKey = "Title";
    public static final String BodyKey = "Body";

    public static final String CustomUISupportVersionKey = "CustomUISupportedVersion";

    /**
     * Kept only as a reference; it is replaced on each requestAlerts and nulled by initialize.
     */
    HSPlistLoader plistLoader;

    HSAlertListener listener;
    String bundleAlertFileName;

    /**
     * Static so HSAlertView.onClick can read which kind of alert the user clicked, for analytics
     * names; set just before each view is built.
     */
    public static HSAlertType alertType;
    private int icon;
    /**
     * Filled only through the setters; emailTo reads its own values from remote config instead.
     */
    private String emailto, emailsubject, emailBody;

    /**
     * True while an alert is up; it blocks showAlertView from showing another. It is cleared in
     * HSAlertView.onClick.
     */
    boolean alertViewShown;
    /**
     * Set whenever an alert action sends the user out of the app (URL, market, email).
     */
    boolean openingURLFromAlert;

    HSAlertView alertView;

    /**
     * Resolves a key to text: a plain string is returned as is, and a dict is indexed by the
     * device language with "en" as fallback. Example: Title {"en":"Hi","fr":"Salut"} gives "Salut"
     * on a French device and "Hi" on a German one. It returns null when the key is absent, the
     * value is another type, or neither language is present. The map itself must not be null.
     */
    public static String getLocalizedString(Map localizations, String key) {
        String localizedString = null;
        // check if there is an entry for the key
        if (localizations.containsKey(key)) {
            Object object = localizations.get(key);
            if (object instanceof String) {
                // the object for the given key is a string
                localizedString = (String) object;
            } else if (object instanceof Map) {
                // the object for the given key is a dict
                Map dict = (Map) object;
                // Only the two-letter language part of the locale is used, so "fr_CA" and "fr_FR"
                // both look up "fr".
                String language = Locale.getDefault().getLanguage();
                if (dict.containsKey(language)) {
                    localizedString = (String) dict.get(language);
                } else {
                    localizedString = (String) dict.get("en");
                }
            }
        }
        return localizedString;
    }

    /**
     * Picks the condition dict for the device country. The first Regional entry whose Regions list
     * contains the country code wins; otherwise the Default dict is used; otherwise the result is
     * null. Example: country "US" with Regional [{Regions:[DE]}, {Regions:[US]}] returns the
     * second entry.
     */
    private Map localizedConditionForAlertData(Map data) {
        Map localizedCondition = null;
        String countryCode = Locale.getDefault().getCountry();

        if (data.containsKey(ConditionsKey)) {
            Map conditions = (Map) data.get(ConditionsKey);

            List regionalConditions = (List) conditions.get(RegionalConditionKey);
            if (regionalConditions != null) {
                Iterator it = regionalConditions.iterator();
                while (it.hasNext()) {
                    Map condition = (Map) it.next();
                    List regions = (List) condition.get(RegionsKey);
                    // An entry without a Regions list never matches.
                    boolean isMatch = (regions != null && regions.contains(countryCode));
                    if (isMatch) {
                        localizedCondition = condition;
                        return localizedCondition;
                    }
                }
            }

            // Reached when no regional entry matched or none exist; a missing Default leaves the
            // result null.
            if (conditions.containsKey(DefaultConditionKey)) {
                localizedCondition = (Map) conditions.get(DefaultConditionKey);
            }
        }

        return localizedCondition;
    }

    /**
     * One-level merge with remote values winning. Top-level dicts present on both sides are merged
     * key by key, and everything else is replaced by the remote value. Example: local
     * {A:{x:1,y:2}, B:5} and remote {A:{y:3}, C:7} give {A:{x:1,y:3}, B:5, C:7}. Neither input map
     * is modified.
     */
    private Map mergeData(Map remoteData, Map localData) {

        Map data = new HashMap();

        // Local data goes in first so remote entries overwrite it in the loop below.
        data.putAll(localData);

        for (Object entryO : remoteData.entrySet()) {

            Map.Entry entry = (Map.Entry) entryO;
            // Merging applies only when the remote value is a dict and the key already exists
            // locally. A remote non-dict value, or a key absent locally, simply replaces or adds
            // the entry.
            if (entry.getValue() instanceof Map && data.containsKey(entry.getKey())) {
                // same key in remote data and local data. 2 dicts, merge them
                Map mergeData = new HashMap();
                Map localMap = (Map) data.get(entry.getKey());
                Map remoteMap = (Map) entry.getValue();

                mergeData.putAll(localMap);
                mergeData.putAll(remoteMap);

                data.put((String) entry.getKey(), mergeData);
            } else {
                data.put((String) entry.getKey(), entry.getValue());
            }
        }

        return data;
    }

    /**
     * Pushes each alert section into its shared object. Missing MessageAlert and PromoteAlert
     * sections become empty collections, so earlier data is replaced. Missing FirstLaunchAlert,
     * UpdateAlert and RateAlert sections leave the previous values untouched.
     */
    private void populateAlertData(Map properties) {
        Map messageAlertData;
        messageAlertData = (Map) properties.get("MessageAlert");
        if (messageAlertData != null) {
            HSMessageAlert.sharedMessageAlert().addAlerts(messageAlertData);
        } else {
            HSMessageAlert.sharedMessageAlert().addAlerts(new HashMap());
        }

        Map firstLaunchAlertData = (Map) properties.get("FirstLaunchAlert");
        if (firstLaunchAlertData != null) {
            HSUpdateAlert.sharedUpdateAlert().firstLaunchAlert = (Map) firstLaunchAlertData.get(AlertKey);
        }

        Map updateAlertData = (Map) properties.get("UpdateAlert");
        if (updateAlertData != null) {
            HSUpdateAlert updateAlert = HSUpdateAlert.sharedUpdateAlert();
            Map condition = localizedConditionForAlertData(updateAlertData);
            // The update alert's probability comes from the country-matched condition and falls
            // back to 100 when no condition applies.
            if (condition != null) {
                updateAlert.updateAlertProbability = (Integer) condition.get("Probability");
            } else {
                updateAlert.updateAlertProbability = 100;
            }
            updateAlert.updateAlert = (Map) updateAlertData.get(AlertKey);
        }

        Map rateAlertData = (Map) properties.get("RateAlert");
        if (rateAlertData != null) {
            HSRateAlert rateAlert = HSRateAlert.sharedRateAlert();
            Map condition = localizedConditionForAlertData(rateAlertData);
            // Without a matching condition the rate thresholds keep whatever values they already
            // had.
            if (condition != null) {
                rateAlert.probability = (Integer) condition.get("Probability");
                rateAlert.daysSinceFirstLaunch = (Integer) condition.get("DaysFromFirstUse");
                rateAlert.accumulatedUseTime = (Integer) condition.get("AccumulatedUseTime");
                rateAlert.useCount = (Integer) condition.get("UseCount");
            }
            rateAlert.alert = (Map) rateAlertData.get(AlertKey);
        }

        Map promoteAlertData = (Map) properties.get("PromoteAlert");
        if (promoteAlertData != null) {
            HSPromoteAlert promoteAlert = HSPromoteAlert.sharedPromoteAlert();
            // MinimumShowInterval must be present whenever a PromoteAlert section exists, since it
            // is cast straight to Integer.
            promoteAlert.minimumShowInterval = (Integer) promoteAlertData.get("MinimumShowInterval");
            promoteAlert.alerts = (List) promoteAlertData.get("Alerts");
        } else {
            HSPromoteAlert.sharedPromoteAlert().alerts = new ArrayList();
        }
    }

    private HSAlert() {
    }

    private static HSAlert sharedAlert = null;

    /**
     * Lazily creates the single shared instance; synchronized so concurrent first calls still get
     * the same object.
     */
    public synchronized static HSAlert sharedAlert() {
        if (sharedAlert == null) {
            sharedAlert = new HSAlert();
        }
        return sharedAlert;
    }

    /**
     * alertType is stored before the view is built because HSAlertView.onClick reads it
     * statically. The dialog shows only when isAllowShowing accepts the title, body and actions.
     */
    private void showAlertView(Map alert, HSAlertType type) {
        alertType = type;
        alertView = new HSAlertView(HSContext.activity, alert, this);
        if (alertView.isAllowShowing()) {
            alertView.show();
        }
    }

    /**
     * Refuses cloning so the shared instance stays the only one.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Closes the current alert and empties every shared alert collection. Nothing shows again
     * until a new load repopulates them. It has no effect unless a view exists and alertViewShown
     * is true.
     */
    public void dismiss() {
        if (alertView != null && alertViewShown) {
            alertView.dismiss();
            alertView = null;
            // Exceptions here are caught because any of these collections may be null if its
            // section never loaded.
            try {
                HSPromoteAlert.sharedPromoteAlert().alerts.clear();
                HSRateAlert.sharedRateAlert().alert.clear();
                HSUpdateAlert.sharedUpdateAlert().updateAlert.clear();
                HSUpdateAlert.sharedUpdateAlert().firstLaunchAlert.clear();
                HSMessageAlert.sharedMessageAlert().alerts.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens a mail composer through an ACTION_SENDTO mailto intent. The recipient, subject and
     * body are read from remote config under Data > Application > HateEmail and replace the values
     * passed in. No intent is sent when EmailAddress is absent; a missing path level throws and is
     * caught.
     */
    public void emailTo(Context context, String eamilto, String emailsubject, String emailbody) {
        try {
            Map data = HSRemoteConfig.sharedRemoteConfig().getData();
            HSLog.d("ihsinit", "remot data is " + data.toString());
            data = (Map) data.get("Data");
            data = (Map) data.get("Application");
            data = (Map) data.get("HateEmail");
            eamilto = (String) data.get("EmailAddress");
            if (eamilto != null) {
                Uri uri = Uri.parse("mailto:" + eamilto);
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);

                emailsubject = (String) data.get("EmailTitle");
                // Missing subject or body become empty strings so the intent extras are never
                // null.
                if (emailsubject == null) {
                    emailsubject = "";
                }
                it.putExtra(Intent.EXTRA_SUBJECT, emailsubject);

                emailbody = (String) data.get("EmailContents");
                if (emailbody == null) {
                    emailbody = "";
                }
                it.putExtra(Intent.EXTRA_TEXT, emailbody);

                HSLog.d("ihsinit", "emailTo(url) email to is " + uri.toString());
                // NEW_TASK is required because the context passed in may be a non-activity
                // context.
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(it);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getEmailBody() {
        return emailBody;
    }

    public String getEmailsubject() {
        return emailsubject;
    }

    public String getEmailto() {
        return emailto;
    }

    public int getIcon() {
        return icon;
    }

    /**
     * Resets per-session fields to their starting values; alertType, icon and the email fields
     * keep their values.
     */
    public void initialize() {
        listener = null;
        alertViewShown = false;
        openingURLFromAlert = false;
        alertView = null;
        bundleAlertFileName = null;
        plistLoader = null;
    }

    /**
     * Launches the URL through the current activity and records that the user left via an alert.
     */
    public void openURL(String urlString) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        HSContext.activity.startActivity(intent);
        openingURLFromAlert = true;
    }

    /**
     * On a remote failure only the bundled asset plist is used, so alerts still populate. The
     * listener then receives the failure.
     */
    public void plistLoaderFailed(HSPlistLoader loader, Exception error) {
        try {
            // The asset file name must already be set by requestAlerts; the alert data sits under
            // the HSPlistDataKey entry.
            Map dict = HSPlistFile.readDataFromFileWithAssets(bundleAlertFileName);
            dict = (Map) dict.get(PersistantDataManager.HSPlistDataKey);
            populateAlertData(dict);
            if (listener != null) {
                listener.alertsDidFail(this, error);
            }

            HSLog.d(TAG, "Plist Loader Failed");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only when the loader has data; the remote dict is merged over the bundled one before
     * populating. Any exception, such as a missing HSPlistDataKey entry, is caught, and the
     * listener is not notified.
     */
    public void plistLoaderFinished(HSPlistLoader loader) {
        if (loader != null) {
            if (loader.getData() != null) {

                HSLog.d(TAG, "Plist Loader Finished");
                try {
                    Map dict = (Map) loader.getData().get(PersistantDataManager.HSPlistDataKey);
                    HSLog.d(TAG, "remote data is " + dict.toString());
                    Map localDict = HSPlistFile.readDataFromFileWithAssets(bundleAlertFileName);
                    localDict = (Map) localDict.get(PersistantDataManager.HSPlistDataKey);

                    // Remote values win over local ones, so a remote plist can override any single
                    // field of a bundled alert.
                    dict = mergeData(dict, localDict);
                    HSLog.d(TAG, "alert data is " + dict.toString());
                    populateAlertData(dict);
                    if (listener != null) {
                        listener.alertsDidFinishLoading(this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * The file name is stored before the loader starts, because both loader callbacks read it. The
     * loader gets this object as its listener, so results arrive through plistLoaderFinished or
     * plistLoaderFailed.
     */
    public void requestAlerts(String url, String fileName) {
        bundleAlertFileName = fileName;
        plistLoader = new HSPlistLoader(bundleAlertFileName, url, this);
    }

    public void setEmailBody(String emailBody) {
        this.emailBody = emailBody;
    }

    public void setEmailsubject(String emailsubject) {
        this.emailsubject = emailsubject;
    }

    public void setEmailto(String emailto) {
        this.emailto = emailto;
        HSLog.d("ihsinit", "alert emailto is " + this.emailto + ", input emailto is " + emailto);
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setListener(HSAlertListener listener) {
        this.listener = listener;
    }

    /**
     * Stores a persistent flag under HSRateAlertNoPopUpForever; it is set by the Rate, DoNotRate
     * and HateAndEmailTo actions.
     */
    public void setNoRate() {
        HSPreference.save("HSRateAlertNoPopUpForever", true);
    }

    /**
     * Shows at most one alert, choosing in priority order: message, first-launch, update, promote
     * (at application start), then rate. Each branch logs analytics and marks alertViewShown
     * before showing. Exceptions are swallowed.
     */
    public void showAlertView() {
        try {
            // Skipped while an alert is already up or the session flag says one was shown.
            if (!alertViewShown && !HSSessionConstant.bShowAlerted) {
                // A null or empty top-priority message alert falls through to the next type.
                Map messageAlertDict = HSMessageAlert.sharedMessageAlert().topPriorityAlert();
                if (messageAlertDict != null && messageAlertDict.isEmpty() == false) {
                    // tracking
                    HSAnalytics.sharedAnalytics().logEvent("HSMessageAlert_Showed");
                    HSAnalytics.sharedAnalytics().sendLibraryEvent("iHandyAlerts_Events",
                            "iHandyAlerts_MessageAlert_Showed", HSContext.context.getPackageName(), null);

                    // Set before showing so a re-entrant call cannot stack a second alert.
                    alertViewShown = true;
                    showAlertView(messageAlertDict, HSAlertType.HSMessageAlert);
                } else if (HSUpdateAlert.sharedUpdateAlert().isFirstLaunchAlertAvailable()) {
                    // tracking
                    alertViewShown = true;
                    HSAnalytics.sharedAnalytics().logEvent("HSFirstLaunchAlert_Showed");
                    HSAnalytics.sharedAnalytics().sendLibraryEvent("iHandyAlerts_Events",
                            "iHandyAlerts_FirstLaunchAlert_Showed", HSContext.context.getPackageName(), null);
                    showAlertView(HSUpdateAlert.sharedUpdateAlert().firstLaunchAlert,
                            HSAlertType.HSFirstLauncherAlert);
                } else if (HSUpdateAlert.sharedUpdateAlert().isUpdateAlertAvailable()) {
                    // tracking
                    alertViewShown = true;
                    HSAnalytics.sharedAnalytics().logEvent("HSUpdateAlert_Showed");
                    HSAnalytics.sharedAnalytics().sendLibraryEvent("iHandyAlerts_Events",
                            "iHandyAlerts_UpdateAlert_Showed", HSContext.context.getPackageName(), null);
                    showAlertView(HSUpdateAlert.sharedUpdateAlert().updateAlert, HSAlertType.HSUpdateAlert);
                } else {
                    // Promote requires both an allowed occasion and a non-null current alert;
                    // otherwise control drops through to the rate check.
                    if (HSPromoteAlert.sharedPromoteAlert().canShowPromoteAlert(
                            HSPromoteAlertOccasion.ApplicationStart)) {
                        Map promoteAlertDict = HSPromoteAlert.sharedPromoteAlert().currentAlert(
                                HSPromoteAlertOccasion.ApplicationStart);
                        if (promoteAlertDict != null) {
                            // tracking
                            HSAnalytics.sharedAnalytics().logEvent("HSPromoteAlert_Showed");
                            HSAnalytics.sharedAnalytics().sendLibraryEvent("iHandyAlerts_Events",
                                    "iHandyAlerts_PromoteAlert_Showed", HSContext.context.getPackageName(), null);

                            alertViewShown = true;

                            showAlertView(promoteAlertDict, HSAlertType.HSPromoteAlert);
                            // Records the show time as epoch milliseconds under
                            // PromoteAlertLastShownDate.
                            HSPreference.save("PromoteAlertLastShownDate", (new Date()).getTime());
                            // Returns so a promote alert and a rate alert never both show in one
                            // call.
                            return;
                        }
                    }
                    // The listener is consulted only after the rate alert is available, so a
                    // listener must be set through startAlert or setListener by then.
                    if (HSRateAlert.sharedRateAlert().isRateAlertAvailable()
                            && listener.shouldShowRateAlert()) {
                        // tracking
                        alertViewShown = true;
                        HSAnalytics.sharedAnalytics().logEvent("HSRateAlert_Showed");
                        HSAnalytics.sharedAnalytics().sendLibraryEvent("iHandyAlerts_Events",
                                "iHandyAlerts_RateAlert_Showed", HSContext.context.getPackageName(), null);
                        showAlertView(HSRateAlert.sharedRateAlert().alert, HSAlertType.HSRateAlert);
                    }
                }
            } else {
                // Logs why nothing was shown when one of the two guards blocked it.
                HSLog.d(TAG, "alertview shown is " + alertViewShown + ", session show alert is "
                        + HSSessionConstant.bShowAlerted);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The order matters: state is reset first, then the listener is set, so the loader's callbacks
     * see the new listener and file name.
     */
    public void startAlert(String url, String fileName, HSAlertListener listener) {
        initialize();
        setListener(listener);
        requestAlerts(url, fileName);
    }

    /**
     * Nested enum, separate from the package-level HSAlertType. HSAlertView.onClick switches on
     * this one through HSAlert.alertType.
     */
    public static enum HSAlertType {
        HSRateAlert,
        HSUpdateAlert,
        HSFirstLauncherAlert,
        HSMessageAlert,
        HSPromoteAlert
    }
}
