/*
 * Picks one promotional app alert to show at app start or app end, choosing at random among
 * eligible alerts in proportion to their Weight. canShowPromoteAlert rate-limits using the last
 * shown time kept in preferences and the minimum interval. currentAlert then filters the alerts
 * list through isAlertEligibleToShow. On a pick, it stores the chosen app's market download URL
 * and URL scheme in the static downloadApp and dwonloadUrl fields.
 */
package com.tormerio.alerts;

import com.tormerio.util.HSContext;
import com.tormerio.util.HSLog;
import com.tormerio.util.HSMarket;
import com.tormerio.util.HSPreference;
import com.tormerio.version.HSVersionControl;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class HSPromoteAlert {

    public static final String LastShownDateKey = "PromoteAlertLastShownDate";

    public static final String AlertKey = "PromoteAlert";
    public static final String MinimumShowIntervalKey = "MinimumShowInterval";
    public static final String AlertsKey = "Alerts";
    public static final String HSPromoteAlertFirstLaunchKey="AllowFirstLaunchPromote";

    public static final String AppNameKey = "Name";
    public static final String URLSchemeKey = "URLScheme";
    public static final String AppURLKey = "URL";
    public static final String DateStartKey = "DateStart";
    public static final String DateEndKey = "DateEnd";
    public static final String WeightKey = "Weight";
    public static final String RegionFilterKey = "RegionFilter";
    public static final String RegionExceptionKey = "RegionException";
    public static final String AppStartKey = "AppStart";
    public static final String AppEndKey = "AppEnd";
    public static final String URLMarket="Market";

    private static HSPromoteAlert sharedPromoteAlert = null;

    /**
     * Both fields are package-private and are not assigned in this class; currentAlert needs
     * alerts to be non-null, and minimumShowInterval is counted in minutes.
     */
    List alerts;
    int minimumShowInterval;

    public static String downloadApp = null;
    public static String dwonloadUrl = null;
    private HSPromoteAlert() {

    }

    private boolean isAlertEligibleToShow(Map alertData, HSPromoteAlertOccasion occasion) {
        if (alertData == null)
            return false;
        HSLog.d("iHSAlertLibrary", "promote alert data is "+alertData);
        //check if first launch app
        try {
            // Any exception in these checks, such as an absent AppStart or AppEnd value failing to
            // unbox, makes the alert ineligible instead of propagating.
            Object allowFirstLaunchObject=alertData.get(HSPromoteAlertFirstLaunchKey);
        boolean allowFirstLaunch=false;
        if (allowFirstLaunchObject!=null) {
            allowFirstLaunch=(Boolean)allowFirstLaunchObject;
        }
            // On the first launch an alert passes only if AllowFirstLaunchPromote is true; an
            // absent value counts as false.
            if (HSVersionControl.sharedVersionControl().firstTimeLaunchApp()&&!allowFirstLaunch) {
                return false;
            }

        boolean allowedAppStart = (Boolean) alertData.get(AppStartKey);
        boolean allowedAppEnd = (Boolean) alertData.get(AppEndKey);
        // Passes only for ApplicationStart with AppStart true, or for ApplicationEnd with AppEnd
        // true.
        if ((occasion != HSPromoteAlertOccasion.ApplicationStart || !allowedAppStart)
                && (occasion != HSPromoteAlertOccasion.ApplicationEnd || !allowedAppEnd))
            return false;

        // Check in date range
        Date start = (Date) alertData.get(DateStartKey);
        Date end = (Date) alertData.get(DateEndKey);
        Date now = new Date();
        if (now.compareTo(start) < 0 || now.compareTo(end) > 0)
            return false;

        // check region filter
        String region = Locale.getDefault().getCountry();

        // An empty or missing filter allows any country; a non-empty one must contain the device
        // country code.
        List filterRegions = (List) alertData.get(RegionFilterKey);
        if (filterRegions != null && filterRegions.size() > 0
                && !filterRegions.contains(region)){
            HSLog.d("iHSAlertLibrary", "regionfilterkey");
            return false;}

        // check exception
        List exceptionRegions = (List) alertData.get(RegionExceptionKey);
        if (exceptionRegions != null && exceptionRegions.size() > 0
                && exceptionRegions.contains(region)){
            HSLog.d("iHSAlertLibrary", "regionexceptionkey");
            return false;}


        // An app that HSContext reports as installed for this URL scheme is not promoted, and the
        // alert's market must then pass HSMarket.checkMarket.
        String appUrlScheme=(String) alertData.get(URLSchemeKey);
        // check exist urlscheme
        if (HSContext.isAppInstalled(appUrlScheme)) {
            HSLog.d("iHSAlertLibrary", "installed app");
            return false;
        }

        String market= (String) alertData.get(URLMarket);
        if (!HSMarket.checkMarket(market)) {
            HSLog.d("iHSAlertLibrary", "not market existed");
            return false;
        }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        HSLog.d("iHSAlertLibrary", "isAlertEligibleToShow return true");
        return true;
    }

    public static synchronized HSPromoteAlert sharedPromoteAlert() {
        if (sharedPromoteAlert == null)
            sharedPromoteAlert = new HSPromoteAlert();
        return sharedPromoteAlert;
    }

    public boolean canShowPromoteAlert(HSPromoteAlertOccasion occasion) {
        Date lastShownDate = new Date(HSPreference.readLong(LastShownDateKey));
        if (lastShownDate != null) {
            // The interval is in minutes: with 30 and a last show at 10:00, alerts are blocked
            // until 10:30.
            Date canshowDate = new Date(lastShownDate.getTime() + minimumShowInterval * 60 * 1000);
            if (canshowDate.compareTo(new Date()) > 0)
                return false;
        }
        // At app end there is no promote alert while the shared HSAlert has openingURLFromAlert
        // set.
        if (occasion==HSPromoteAlertOccasion.ApplicationEnd&&HSAlert.sharedAlert().openingURLFromAlert)
            return false;
        return true;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw (new CloneNotSupportedException());
    }

    public Map currentAlert(HSPromoteAlertOccasion occasion) {
        List eligibleAlerts = new ArrayList();
        int totalWeight = 0;

        for (Iterator iterator = alerts.iterator(); iterator.hasNext();) {
            Map alertData = (Map) iterator.next();
            if (isAlertEligibleToShow(alertData,occasion)) {
                eligibleAlerts.add(alertData);
                // Every eligible alert needs an Integer Weight; the sum becomes the bound for the
                // random draw.
                totalWeight += (Integer) alertData.get(WeightKey);
            }
        }

        // Returns null when nothing is eligible or every weight is zero, since nextInt needs a
        // positive bound.
        if (eligibleAlerts.size() == 0 || totalWeight == 0)
            return null;

        Map returnAlert = null;
        int randomValue = new Random().nextInt(totalWeight);
        int weightAccumulate = (Integer) ((Map) eligibleAlerts.get(0))
                .get(WeightKey);
        int index = 0;
        // Walks the running weight total until it exceeds the draw: weights 2, 3 and 5 give a
        // total of 10, and a draw of 4 passes 2 but not 5, so the second alert is chosen; the
        // index bound makes the last alert the fallback.
        while (index < eligibleAlerts.size() - 1
                && randomValue >= weightAccumulate) {
            weightAccumulate += (Integer) ((Map) eligibleAlerts.get(++index))
                    .get(WeightKey);
        }

        returnAlert = (Map) eligibleAlerts.get(index);
        if (returnAlert!=null) {
            // The pick's market URL and URL scheme go into static fields, overwritten on each
            // successful pick.
            dwonloadUrl=HSMarket.getDownloadAppUrl((String) returnAlert.get(URLMarket));
            downloadApp=(String) returnAlert.get(URLSchemeKey);
        }
        return returnAlert;
    }
}
