/*
 * Wraps Flurry and Google Analytics behind one lazily created shared instance. startHSAnalytics
 * opens the Flurry session and pushes app-wide custom dimensions to a Google tracker chosen by
 * debug mode, while startGoogleAnalyticsDispatchWithID sets the tracker that trackGoogleEvent
 * uses. Flurry events, plain or timed, get user type, test-user and market parameters with the
 * caller's own pairs merged over them. endHSAnalytics closes the Flurry session and clears the
 * started flag.
 */
package com.tormerio.HSAnalytics;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.tormerio.util.HSContext;
import com.tormerio.util.HSLog;
import com.tormerio.util.HSMarket;
import com.tormerio.version.HSVersionControl;

import java.util.HashMap;
import java.util.Map;

public class HSAnalytics {
	
	public static String TAG = "iHSAnalyticsLibrary";
	
	/**
	 * Package-private so callers reach the instance through sharedAnalytics.
	 */
	HSAnalytics() {
	}
	
	// members
	private boolean bStarted = false;				// ensure start analytics properly;
	private Tracker tracker;				// for google analytics
	public static String flurryKey;
	// methods
	private void startFlurryAnalyticsWithID(Context context, String strFlurryID)
	{
		FlurryAgent.onStartSession(context, strFlurryID); 
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.setLogEvents(true);
	}
	
	private void startGoogleAnalyticsWithID(Context context, String trackingID)
	{
		tracker = GoogleAnalytics.getInstance(context).getTracker(trackingID);
	}
	
	/**
	 * Sets four values on the tracker field, so it needs a tracker from an earlier start call;
	 * each value is also written to the debug log.
	 */
	private void setGoogleCustomVariables()
	{			
		HSVersionControl versionControl = HSVersionControl.sharedVersionControl();			
		String key, value;
		HSLog.d(TAG, "***********************************************");
		HSLog.d(TAG, "setGoogleCustomVariables:"); 			
		
		// user model
		key = "UserTest";
		value = versionControl.isTestUser() ? "TestUser" : "NormalUser";
		HSLog.d(TAG, "key = " + key + ", value = " + value);
		tracker.set(key, value);
		
		// first time?
		key = "UserType";
		value = versionControl.firstTimeLaunchApp() ? "NewUser" : "OldUser";
		HSLog.d(TAG, "key = " + key + ", value = " + value);
		tracker.set(key, value);
		
		// owner app
		key = "OwnerApp";
		value = versionControl.getAppPackageName();
		HSLog.d(TAG, "key = " + key + ", value = " + value);
		tracker.set(key, value);
		
		// market
		key = "Market";
		value = HSMarket.getMarket();
		HSLog.d(TAG, "key = " + key + ", value = " + value);
		HSLog.d(TAG, "***********************************************");
		tracker.set(key, value);
	}
	
	
	// public
	public static   HSAnalytics sharedAnalytics()
	{
		// The holder class is initialized only on the first call here, so the instance is created
		// once, lazily, and the JVM's class initialization keeps it to one copy across threads.
		return HSAnalyticsHolder.sharedAnalyticsSingleton;
	}
	
	public boolean isStarted()
	{
		return bStarted;
	}
	
	public void logEvent(String eventID)
	{
		if (eventID != null)
		{
			this.logEvent(eventID, new HashMap());
		}
	}
	
	/**
	 * params are read as key, value pairs and an odd trailing element is dropped, so
	 * ("screen","home","extra") gives {screen=home}; a null array still logs the event with only
	 * the default parameters.
	 */
	public void logEvent(String eventID, String... params)
	{
		if (eventID != null) 
		{
			Map<String, String> mapKeyValues = new HashMap<String, String>();
			if (params != null) 
			{
				// Both increments run inside one put, key first and then value, which is why the
				// loop has no update clause.
				for (int i = 0, count = params.length % 2 != 0 ? (params.length - 1) : params.length; i < count;)
				{
					mapKeyValues.put(params[i++], params[i++]);
				}
			}
			this.logEvent(eventID, mapKeyValues);
		}
	}
	
	/**
	 * Default parameters are built first and the caller's map is copied over them, so a caller key
	 * such as "Market" replaces the default. Test users get their token as TestToken; all others
	 * get "-1".
	 */
	public void logEvent(String eventID, Map mapKeyValues)
	{
		if (eventID != null) 
		{
			Map<String, String> newMapKeyValues = new HashMap<String, String>();
			HSVersionControl versionControl = HSVersionControl.sharedVersionControl();
			 
			// first time?
			if (versionControl.firstTimeLaunchApp()) 
			{
				newMapKeyValues.put("UserType", "NewUser");
			}
			else 
			{
				newMapKeyValues.put("UserType", "OldUser");
			}
			
			// user model
			if (versionControl.isTestUser()) 
			{
				newMapKeyValues.put("UserTest", "TestUser");
				newMapKeyValues.put("TestToken", String.valueOf(versionControl.getTestUserToken()));
			}
			else 
			{
				newMapKeyValues.put("UserTest", "NormalUser");
				newMapKeyValues.put("TestToken", "-1");
			}	
			
			// market
			newMapKeyValues.put("Market", HSMarket.getMarket());
			
			if (mapKeyValues != null && mapKeyValues.size() > 0)
			{
				newMapKeyValues.putAll(mapKeyValues);
			}
			
			// The per-parameter listing runs only while debugging, so release builds skip the
			// loop.
			if (HSLog.isDebugging())
			{
				HSLog.d(TAG, "***********************************************");
				HSLog.d(TAG, "logEvent: eventID = " + eventID);			
				for (Map.Entry<String, String> entry : newMapKeyValues.entrySet()) 
				{
					HSLog.d(TAG, "\tparam key = " + entry.getKey() + ", value = " + entry.getValue());
				}
				HSLog.d(TAG, "***********************************************");
			}
			
			// finally really add event record to flurry analytics
			FlurryAgent.logEvent(eventID, newMapKeyValues);
		}
	}
	
	/**
	 * Uses the tracker set by startGoogleAnalyticsDispatchWithID, so that call must come first.
	 */
	public void trackGoogleEvent(String category, String action, String label, Long value)
	{
		HSLog.d(TAG, "***********************************************");
		HSLog.d(TAG, "category = " + category + ", action = " + action + ", label = " + label + ", value = " + value);
		HSLog.d(TAG, "***********************************************");
		tracker.sendEvent(category, action, label, value);
	}
	
	public void dispatchGoogleTrack()
	{
		HSLog.d(TAG, "***********************************************");
		
		HSLog.d(TAG, "***********************************************");
	}
	
	public void startTimeEvent(String strEventID)
	{
		if (strEventID != null)
		{
			this.startTimeEvent(strEventID, new HashMap());
		}
	}
	
	public void startTimeEvent(String strEventID, String... params)
	{
		if (strEventID != null) 
		{
			Map<String, String> mapKeyValues = new HashMap<String, String>();
			if (params != null) 
			{
				for (int i = 0, count = params.length % 2 != 0 ? (params.length - 1) : params.length; i < count;)
				{
					mapKeyValues.put(params[i++], params[i++]);
				}
			}
			this.startTimeEvent(strEventID, mapKeyValues);
		}
	}
	
	/**
	 * Same merge as logEvent, except normal users get no TestToken entry; the true flag makes
	 * Flurry time the event until endTimeEvent is called with the same ID.
	 */
	public void startTimeEvent(String strEventID, Map mapKeyValues)
	{
		if (strEventID != null) 
		{
			Map<String, String> newMapKeyValues = new HashMap<String, String>();
			HSVersionControl versionControl = HSVersionControl.sharedVersionControl();
			 
			// first time?
			if (versionControl.firstTimeLaunchApp()) 
			{
				newMapKeyValues.put("UserType", "NewUser");
			}
			else 
			{
				newMapKeyValues.put("UserType", "OldUser");
			}
			
			// user model
			if (versionControl.isTestUser()) 
			{
				newMapKeyValues.put("UserTest", "TestUser");
				newMapKeyValues.put("TestToken", String.valueOf(versionControl.getTestUserToken()));
			}
			else 
			{
				newMapKeyValues.put("UserTest", "NormalUser");
			}	
			
			// market
			newMapKeyValues.put("Market", HSMarket.getMarket());
			
			if (mapKeyValues != null && mapKeyValues.size() > 0)
			{
				newMapKeyValues.putAll(mapKeyValues);
			}
			
			if (HSLog.isDebugging())
			{
				HSLog.d(TAG, "***********************************************");
				HSLog.d(TAG, "startTimeEvent: eventID = " + strEventID);			
				for (Map.Entry<String, String> entry : newMapKeyValues.entrySet()) 
				{
					HSLog.d(TAG, "\tparam key = " + entry.getKey() + ", value = " + entry.getValue());
				}
				HSLog.d(TAG, "***********************************************");
			}
			
			// finally really add event record to flurry analytics
			FlurryAgent.logEvent(strEventID, newMapKeyValues, true);
		}
	}
	
	public void endTimeEvent(String strEventID)
	{
		if (strEventID != null) 
		{		
			HSLog.d(TAG, "***********************************************");
			HSLog.d(TAG, "endTimeEvent: eventID = " + strEventID);			
			HSLog.d(TAG, "***********************************************");
			FlurryAgent.endTimedEvent(strEventID);
		}
	}
	
	/**
	 * After this, isStarted reports false until another start call.
	 */
	public void endHSAnalytics(Context context)
	{
		HSLog.d(TAG, "***********************************************");
		HSLog.d(TAG, "endHSAnalytics: Flurry Analytics");
		FlurryAgent.onEndSession(context);
		HSLog.d(TAG, "***********************************************");
		bStarted = false;
	}
	
	// Library for Google Analytics Dispatch Stuff
	
	public void setLibraryCustom(int index, String value) {	
			String trackingID;
			if (HSLog.isDebugging())
				trackingID	= "UA-DEBUG-PLACEHOLDER";
			else
				trackingID	= "UA-RELEASE-PLACEHOLDER";
			
			Tracker tracker = GoogleAnalytics.getInstance(HSContext.context).getTracker(trackingID);
			HSLog.d(TAG, "=======================================");
			HSLog.d(TAG, "HSAnalytics Library Set Custom Dimension: " + index + " with value: " + value);
			HSLog.d(TAG, "=======================================");
			tracker.setCustomDimension(index, value);

		}

	/**
	 * Sets a dispatch period of 3 and fills dimension 1 with new or old user, 2 with test or
	 * normal user, 3 with the test token for test users only, 4 with the package name and 5 with
	 * the launch version.
	 */
	public void setLibraryGlobalCustomDimensions() {
		GAServiceManager.getInstance().setDispatchPeriod(3);
		HSVersionControl versionControl = HSVersionControl.sharedVersionControl();
		HSLog.d(TAG, "***********************************************");
		HSLog.d(TAG, "setLibraryGlobalCustomDimensions:"); 			
		// user model

		String newUser = versionControl.firstTimeLaunchApp() ? "NewUser" : "OldUser";
		setLibraryCustom(1, newUser);
		
		String testUser = versionControl.isTestUser() ? "TestUser" : "NormalUser";
		setLibraryCustom(2, testUser);


		if (versionControl.isTestUser()) {
			String testToken = String.valueOf(versionControl.getTestUserToken());
			setLibraryCustom(3, testToken);
		}
		
		String appName = versionControl.getAppPackageName();
		setLibraryCustom(4, appName);
		String appVersion = versionControl.currentLaunchVersion();
		setLibraryCustom(5, appVersion);
		HSLog.d(TAG, "***********************************************");
	}
	
	/**
	 * Sends on the library tracker chosen the same way as in setLibraryCustom, independent of the
	 * tracker field.
	 */
	public void sendLibraryEvent(String strCategory, String strAction, String strLabel, Long value) {		
		String trackingID;
		if (HSLog.isDebugging())
			trackingID	= "UA-DEBUG-PLACEHOLDER";
		else
			trackingID	= "UA-RELEASE-PLACEHOLDER";
		
		Tracker tracker = GoogleAnalytics.getInstance(HSContext.context).getTracker(trackingID);
		HSLog.d(TAG, "=======================================");
		HSLog.d(TAG, "HSAnalytics Library Sent Event: Category with:" + strCategory + ", action with: " + strAction +
				", with label" + strLabel + ", with value: " + value);
		HSLog.d(TAG, "=======================================");
		tracker.sendEvent(strCategory, strAction, strLabel, value);
	}
	
	public void startGoogleAnalyticsDispatchWithID(Context context, String trackingID, int period)
	{
		tracker = GoogleAnalytics.getInstance(context).getTracker(trackingID);
		bStarted = true;
	}
	
	/**
	 * The Flurry session opens first, then the library dimensions are set; bStarted becomes true
	 * only after both return.
	 */
	public void startHSAnalytics(Context context, String flurryID)
	{
		HSLog.d(TAG, "***********************************************");
		HSLog.d(TAG, "startFlurryAnalytics, ID = " + flurryID);
		this.startFlurryAnalyticsWithID(context, flurryID);
		HSLog.d(TAG, "***********************************************");
		//start Library Settings
		setLibraryGlobalCustomDimensions();
		bStarted = true;
	}
	
	// prevent this class be cloned
	@Override
	protected Object clone()throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException();

	}

	static class HSAnalyticsHolder {	
		static HSAnalytics sharedAnalyticsSingleton = new HSAnalytics();
		private HSAnalyticsHolder(){}
	}
}
