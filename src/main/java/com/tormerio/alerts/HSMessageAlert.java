/*
 * Keeps one process-wide set of message alerts, keyed by ID string, loaded from a local plist on
 * first access. sharedMessageAlert must be called first, with PlistName already set, because it
 * creates the instance and fills the alerts map. addAlerts merges a newly received alert set into
 * that map, keeping each alert's HasShown flag, and saves it. topPriorityAlert filters the stored
 * alerts by shown state, date window and region, picks the highest-ranked one, marks it shown and
 * saves.
 */
package com.tormerio.alerts;

import com.tormerio.util.HSLog;
import com.tormerio.util.HSPlistFile;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HSMessageAlert {

    Map alerts;
    /**
     * Base name of the plist file; it must be set before the first sharedMessageAlert call, which
     * reads it to load the stored alerts, and both save calls reuse it.
     */
    public static String PlistName = null;

    public static final String AlertKey = "MessageAlert";
    public static final String IDKey = "ID";
    public static final String HasShownKey = "HasShown";
    public static final String PriorityKey = "Priority";
    public static final String AlwaysShowKey = "AlwaysShow";
    public static final String StartDateKey = "DateStart";
    public static final String EndDateKey = "DateEnd";
    public static final String RegionFilterKey = "RegionFilter";
    public static final String RegionExceptionKey = "RegionException";

    private static HSMessageAlert sharedMessageAlert = null;

    private HSMessageAlert() {

    }

    /**
     * Returns a positive value when a ranks above b: higher Priority wins, e.g. 5 against 2 gives
     * 3, and equal priorities fall back to the start date, where the later start ranks higher; a
     * tie needs both start dates present.
     */
    private int comparePriority(Map a, Map b) {
        int priorityA = (Integer) a.get(PriorityKey);
        int priorityB = (Integer) b.get(PriorityKey);
        if (priorityA == priorityB) {
            Date dateA = (Date) a.get(StartDateKey);
            Date dateB = (Date) b.get(StartDateKey);
            return dateA.compareTo(dateB);
        } else
            return priorityA - priorityB;
    }

    private boolean isAlertEligibleToShow(Map alertData) {
        // Check if has ID
        if (alertData == null || !alertData.containsKey(IDKey))
            return false;

        // A missing HasShown key counts as not shown; AlwaysShow lets an already shown alert pass
        // this check.
        boolean hasShowed = alertData.containsKey(HasShownKey) && ((Boolean) alertData.get(HasShownKey)).booleanValue();
        boolean alwaysShow = alertData.containsKey(AlwaysShowKey) && ((Boolean) alertData.get(AlwaysShowKey)).booleanValue();
        if (hasShowed && !alwaysShow)
            return false;

        // Check in date range
        Date start = (Date) alertData.get(StartDateKey);
        Date end = (Date) alertData.get(EndDateKey);
        Date now = new Date();
        // The window is inclusive, so now equal to either bound still passes; both dates must be
        // present, since compareTo on null throws.
        if (now.compareTo(start) < 0 || now.compareTo(end) > 0)
            return false;

        // check region filter
        String region = Locale.getDefault().getCountry();

        // An empty or absent filter list allows every region; otherwise the device country code,
        // e.g. US, must be listed.
        List filterRegions = (List) alertData.get(RegionFilterKey);
        if (filterRegions != null && filterRegions.size() > 0
                && !filterRegions.contains(region))
            return false;

        // check exception
        List exceptionRegions = (List) alertData.get(RegionExceptionKey);
        // The exception list is checked after the filter, so a listed country is rejected even if
        // the filter allowed it.
        if (exceptionRegions != null && exceptionRegions.size() > 0
                && exceptionRegions.contains(region))
            return false;

        return true;
    }

    public static synchronized HSMessageAlert sharedMessageAlert() {
        // Loading happens once, inside this synchronized method; a missing file gives an empty
        // map, and copying into a new HashMap gives addAlerts and topPriorityAlert a modifiable
        // map to change and save.
        if (sharedMessageAlert == null) {
            sharedMessageAlert = new HSMessageAlert();
            Map map2;

            if (HSPlistFile.loadDataFromLocalFile(PlistName + ".plist")!=null) {
                map2=new HashMap(HSPlistFile.loadDataFromLocalFile(PlistName + ".plist"));
            }else {
                map2=new HashMap();
            }
            sharedMessageAlert.alerts = map2;

        }
        return sharedMessageAlert;
    }

    public Map addAlerts(Map localAlerts) {
        HSLog.d("iHSAlertLibrary", "message alert local alerts data is "+alerts);
        HSLog.d("iHSAlertLibrary", "message alert remot alerts data is "+localAlerts);
        // Null or empty input leaves the stored set as it is: nothing is pruned and nothing is
        // saved.
        if (localAlerts == null || localAlerts.isEmpty())
            return alerts;

        // Remove non exists alerts
        for (Iterator it = alerts.entrySet().iterator(); it.hasNext();) {
            // Removing through the iterator lets the map shrink while it is walked; stored alerts
            // whose ID is absent from the new set are dropped.
            Map.Entry entry = (Map.Entry) it.next();
            String key = (String) entry.getKey();
            if (!localAlerts.containsKey(key))
                it.remove();
        }

        for (Iterator iterator = localAlerts.keySet().iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            HSLog.d("iHSAlertLibrary", "alert key is "+key);
            Map alertData = (Map) localAlerts.get(key);
            Map alertData2 = (Map) alerts.get(key);
            Map newAlertData = new HashMap(alertData);
            HSLog.d("iHSAlertLibrary", "local alert data is "+alertData2);
            HSLog.d("iHSAlertLibrary", "remot alert data is "+alertData);
            // An existing alert keeps its stored HasShown value, so a refresh does not reshow it;
            // a new ID starts as not shown.
            if (alertData2 != null) {
                if (alertData2.containsKey(HasShownKey)){
                    newAlertData.put(HasShownKey, alertData2.get(HasShownKey));
                    HSLog.d("iHSAlertLibrary", "SET has show TRUE ");
                }
            } else{
                newAlertData.put(HasShownKey, false);
                HSLog.d("iHSAlertLibrary", "SET has show FALSE ");
            }

            alerts.put(key, newAlertData);
        }

        HSPlistFile.saveMapToPlist((HashMap) alerts, PlistName);
        return alerts;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw (new CloneNotSupportedException());
    }

    public Map topPriorityAlert() {
        if (alerts.isEmpty())
            return alerts;

        Map eligibleAlerts = new HashMap();
        for (Iterator iterator = alerts.entrySet().iterator(); iterator
                .hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Map alertData = (Map) entry.getValue();
            if (isAlertEligibleToShow(alertData))
                eligibleAlerts.put((String) entry.getKey(), alertData);
        }

        Map alertOfTopPriority = null;
        for (Iterator iterator = eligibleAlerts.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Map alertData = (Map) entry.getValue();

            // Keeps the top-ranked candidate: comparing a priority-2 alert with a priority-5 alert
            // gives -3, so the priority-5 alert replaces it; on a full tie, the one HashMap
            // iteration visits first stays.
            if (alertOfTopPriority == null || comparePriority(alertOfTopPriority, alertData) < 0)
                alertOfTopPriority = alertData;
        }

        if (alertOfTopPriority != null) {
            // The chosen map is the same object stored in alerts, so this flag lands in the saved
            // set and later calls skip it unless AlwaysShow is true.
            alertOfTopPriority.put(HasShownKey, true);
            HSPlistFile.saveMapToPlist((HashMap) alerts, PlistName);
            HSLog.d("iHSAlertLibrary",
                    "Top message alert data is " + alertOfTopPriority.toString());
        }

        return alertOfTopPriority;
    }
}
