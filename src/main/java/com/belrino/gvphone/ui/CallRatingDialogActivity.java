/*
 * Hosts the call-quality rating dialog in its own activity. onCreate shows a CallRatingDialog with
 * the call_rating_alert layout. A back press logs a NoRate evaluation, and both that path and
 * onDestroy dismiss the dialog.
 */
package com.belrino.gvphone.ui;

import android.os.Bundle;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.apps.framework.sub.AppFrameworkTemplate;
import com.tormerio.session.HSActivity;
import com.tormerio.session.HSObservable;
import com.belrino.gvphone.R;

import java.util.HashMap;
import java.util.Map;

public class CallRatingDialogActivity extends HSActivity{
	CallRatingDialog ratingDialog;
	
	@Override
	public void onBackPressed() {
		Map<String, String> args = new HashMap<String, String>();
		args.put("UserEvaluation", "NoRate");
		HSAnalytics.sharedAnalytics().logEvent("Call_End_Quality_UserEvaluation", args);
		if (ratingDialog != null) {
			ratingDialog.dismiss();
		}
		finish();
		super.onBackPressed();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, and the rating dialog is then shown on top of
		// it.
		setContentView(R.layout.add_contacts_dialog);
		super.onCreate(savedInstanceState);
		HSObservable.getInstance().addObserver(AppFrameworkTemplate.sharedFramework());
		ratingDialog = new CallRatingDialog(this, CallRatingDialogActivity.this, R.style.dialog);
		ratingDialog.setContentView(R.layout.call_rating_alert);
		ratingDialog.show();
		
	}
	
	/**
	 * Dismissing here keeps the dialog from outliving the activity window it is attached to.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (ratingDialog != null) {
			ratingDialog.dismiss();
		}
	}
}
