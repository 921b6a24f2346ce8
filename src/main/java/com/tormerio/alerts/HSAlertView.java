/*
 * Builds an AlertDialog from an alert dict, or from plain title, message and button data. Actions
 * are mapped in list order onto the negative, neutral and positive buttons, so at most three fit.
 * Each button's tag holds its index into the action list. On a click, the action's Type is turned
 * into an HSAlertActionType and carried out through the shared HSAlert, and analytics events named
 * after HSAlert.alertType are logged. Every click clears alertViewShown so the next alert can
 * appear.
 */
package com.tormerio.alerts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.util.HSContext;
import com.tormerio.util.HSLog;
import com.tormerio.util.HSMarket;

import java.util.List;
import java.util.Map;

public class HSAlertView extends AlertDialog implements DialogInterface.OnClickListener{

	/**
	 * Position i in the action list uses the identifier at index i here, limiting a dialog to
	 * three actions.
	 */
	private int[] buttonIdentifiers = {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE};
	private List buttons;
	/**
	 * Set when a required text is null; isAllowShowing then rejects the dialog.
	 */
	private boolean bNoTitleOrbody = false;


	/**
	 * Title, body and each button label are localized through HSAlert.getLocalizedString. Button
	 * tags are not set here; show() sets them once the buttons exist.
	 */
	public HSAlertView(Context context, Map alert,
			HSAlertViewListener listener) {
		super(context);
		String title = HSAlert.getLocalizedString(alert, HSAlert.TitleKey);
		if(title == null)
			bNoTitleOrbody = true;
		String body = HSAlert.getLocalizedString(alert, HSAlert.BodyKey);
		if(body == null)
			bNoTitleOrbody = true;
		List actions = (List)alert.get(HSAlert.ActionsKey);
		setIcon(HSAlert.sharedAlert().getIcon());
		setTitle(title);
		setMessage(body);
		setCancelable(false);
		buttons = actions;
		for(int i = 0; buttons != null && i < buttons.size(); i ++) {
			Map buttonDict = (Map)buttons.get(i);
			String title2 = HSAlert.getLocalizedString(buttonDict, "Text");
			setButton(buttonIdentifiers[i], title2, this);
		}
		HSLog.d("iHSAlertLibrary", "hsalertview create end");
	}

	/**
	 * Takes raw strings, so button Text is read without localization. Only a null title marks the
	 * dialog unshowable here.
	 */
	public HSAlertView(Context context, String title, String message,
			List buttons, HSAlertViewListener listener) {
		super(context);
		if(title == null)
			bNoTitleOrbody = true;
		setTitle(title);
		setMessage(message);
		setCancelable(false);
		this.buttons = buttons;
		if(this.buttons != null) {
			for(int i = 0; i < buttons.size(); i ++) {
				Map buttonDict = (Map)buttons.get(i);
				String title2 = (String)buttonDict.get("Text");
				int identifier[] = new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE};
				setButton(identifier[i], title2, this);
				// getButton can be null before the dialog is created, hence the guard; show() sets
				// the same tags again afterwards.
				if(getButton(identifier[i]) != null)
					getButton(identifier[i]).setTag(i);
			}
		}
	}

	public boolean isAllowShowing() {
		// Requires title and body and at least one action; an empty action list also refuses.
		return bNoTitleOrbody == false && buttons != null && buttons.size() >= 1;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The tag set in show() maps the clicked button back to its action dict.
		int buttonIndex = (Integer)getButton(which).getTag();
		Map buttonDict = (Map)buttons.get(buttonIndex);
		// Type may be stored as a number or a string; both go through String.valueOf. For example
		// "3" becomes 3, which selects Rate by ordinal.
		HSAlertActionType type = HSAlertActionType.values()[Integer.valueOf(String.valueOf(buttonDict.get(HSAlert.ActionTypeKey)))];
		// Cleared for every button, including OK and Cancel, so showAlertView can display again.
		HSAlert.sharedAlert().alertViewShown = false;

		// Two name forms feed the two analytics calls. A rate alert's Rate click, for example,
		// logs "HSRateAlert_RateButton_Clicked" and a library event built from "RateAlert".
		String alertNameForAnalytics = "";
		String alertNameForAnalytics2 = "";
		switch (HSAlert.alertType) {
		case HSRateAlert:
			alertNameForAnalytics = "HSRateAlert";
			alertNameForAnalytics2 = "RateAlert";
			break;
		case HSUpdateAlert:
			alertNameForAnalytics = "HSUpdateAlert";
			alertNameForAnalytics2 = "UpdateAlert";
			break;
		case HSFirstLauncherAlert:
			alertNameForAnalytics = "HSFirstLauncherAlert";
			alertNameForAnalytics2 = "FirstLauncherAlert";
			break;
		case HSMessageAlert:
			alertNameForAnalytics = "HSMessageAlert";
			alertNameForAnalytics2 = "MessageAlert";
			break;
		case HSPromoteAlert:
			alertNameForAnalytics = "HSPromoteAlert";
			alertNameForAnalytics2 = "PromoteAlert";
			break;

		default:
			break;
		}

		// OK and Cancel fall to default and do nothing extra; the dialog closes on any button
		// press.
		switch(type) {
		case GoToURL:
			//tracking start
			HSAnalytics.sharedAnalytics().logEvent(alertNameForAnalytics + "_GoToURLButton_Clicked");
			HSAnalytics.sharedAnalytics().sendLibraryEvent("iHandyAlerts_Events", "iHandyAlerts_" + alertNameForAnalytics2 +"_GoToURLButton_Clicked", HSContext.context.getPackageName(), null);
			//tracking end

			HSAlert.sharedAlert().openURL((String)buttonDict.get(HSAlert.ActionURLKey));
			HSAlert.sharedAlert().openingURLFromAlert = true;
			break;
		case Rate:

			//tracking start
			HSAnalytics.sharedAnalytics().logEvent(alertNameForAnalytics + "_RateButton_Clicked");
			HSAnalytics.sharedAnalytics().sendLibraryEvent("iHandyAlerts_Events", "iHandyAlerts_" + alertNameForAnalytics2 +"_RateButton_Clicked", HSContext.context.getPackageName(), null);
			//tracking end

			HSMarket.rateMarket();
			// The no-rate flag is saved after opening the market, so the rate prompt is suppressed
			// from then on.
			HSAlert.sharedAlert().openingURLFromAlert = true;
			HSAlert.sharedAlert().setNoRate();
			break;
		case DoNotRate:
			HSAlert.sharedAlert().setNoRate();
			break;
		case Download:
			//tracking start
			HSAnalytics.sharedAnalytics().logEvent(alertNameForAnalytics + "_DownloadButton_Clicked");
			HSAnalytics.sharedAnalytics().sendLibraryEvent("iHandyAlerts_Events", "iHandyAlerts_" + alertNameForAnalytics2 +"_DownloadButton_Clicked", HSContext.context.getPackageName(), null);
			//tracking end

			HSMarket.downloadMarket(HSPromoteAlert.dwonloadUrl, HSPromoteAlert.downloadApp);
			HSAlert.sharedAlert().openingURLFromAlert = true;
			break;
		case HateAndEmailTo:
			//tracking start
			HSAnalytics.sharedAnalytics().logEvent(alertNameForAnalytics + "_HateAndEmailToButton_Clicked");
			HSAnalytics.sharedAnalytics().sendLibraryEvent("iHandyAlerts_Events", "iHandyAlerts_" + alertNameForAnalytics2 +"_HateAndEmailToButton_Clicked", HSContext.context.getPackageName(), null);
			//tracking end

			HSLog.d("ihsinit", "start hate email now...");
			// The getters' values are passed, but emailTo takes its address, subject and body from
			// remote config.
			HSAlert.sharedAlert().emailTo(HSContext.context, HSAlert.sharedAlert().getEmailto(), HSAlert.sharedAlert().getEmailsubject(), HSAlert.sharedAlert().getEmailBody());
			HSAlert.sharedAlert().openingURLFromAlert = true;
			HSAlert.sharedAlert().setNoRate();
			break;


		default:
			break;
		}
	}


	/**
	 * Tags are set after super.show() because the dialog's buttons exist only once it has been
	 * created; onClick depends on these tags.
	 */
	@Override
	public void show() {
		super.show();
		for(int i = 0; i < buttons.size(); i ++) {
			getButton(buttonIdentifiers[i]).setTag(i);
		}
	}

}
