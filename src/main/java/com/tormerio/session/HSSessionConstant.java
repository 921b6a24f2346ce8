package com.tormerio.session;

/** Bundle key
 *  As Push Type field, this data will be parsed in the HSPushActivity
**/

public class HSSessionConstant {
	public static final String HOME_PRESSED_ACTION = "com.tormerio.homekey_pressed_action";
	/**
	 * The action activity is started by class name, so it can live outside this package.
	 */
	public static final String ACTION_PACKAGE_NAME = "com.tormerio.apps.framework.sub.HSPushActionActivitySub";
	/**
	 * HSPushActivity reads its payload under this key. The outgoing intent in startActonActivity
	 * prefixes the key with the package name.
	 */
	public static final String Bundle_Tag = "iHSPushTag";

	/**
	 * Shared mutable flag. It is set true by the alert path and by HSPushAlertView, and false by
	 * the other push types.
	 */
	public static boolean bShowAlerted = false;
	
	// -- AlertType [int]
	//   0: Notification Bar alert
	//   1: App Dialog alert
	//	 2: Just go to the App
	public static final String	AlertyType			= "AlertType";
	// -- Title        [string]
	// -- Body         [string]
	public static final String	MsgTitle 			= "Title";
	public static final String	MsgBody		 		= "Body";

	// -- Actions      Action list separated by comma. [string]
	//    0: ActionOK 
	//    1: ActionCancel
	//    2: ActionURL
	//    3: ActionRate
	//    4: ActionNotRate
	//    5: ActionDownload
	//    6: ActionMailTo
	//    7: ActionOpen
	public static final String	Actions 			= "Actions";
	public static final String	ActionOK			= "ActionOK";
	public static final String	ActionCancel 		= "ActionCancel";
	public static final String	ActionURL  			= "ActionURL";
	public static final String	ActionRate 			= "ActionRate";
	public static final String	ActionNotRate 		= "ActionNotRate";
	public static final String	ActionDownload 		= "ActionDownload";
	public static final String	ActionMailTo 		= "ActionMailTo";
	public static final String	ActionOpen 			= "ActionOpen";
	
	
	/**
	 * Holds a name in the payload and a resource id (int) in the parsed bundle.
	 */
	public static final String	IconName	 		= "Icon";
	public static final String	SoundName 			= "Sound";
	/**
	 * A "true"/"false" string in the payload becomes a boolean in the parsed bundle.
	 */
	public static final String	Vibrate 			= "Vibrate";	
	// -- Redirect field
	public static final String	Market 				= "Market";
	public static final String	URL		 			= "URL";
	public static final String	Package		 		= "Package";
	public static final String	Activity	 		= "Activity";
	public static final String	IntentFilter 		= "IntentFilter";
	// -- Mailto features
	public static final String	Mailto 				= "Mailto";
	public static final String	MailSubject 		= "MailSubject";
	public static final String	MailBody 			= "MailBody";
}
