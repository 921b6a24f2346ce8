/*
 * Shows a four-button call quality prompt for a CallRatingDialogActivity and reports the chosen
 * rating as one analytics event. onCreate inflates the layout and looks up the buttons, and only
 * then attaches their listeners, because the listeners use the button fields. Every exit, whether
 * a button press or Back, logs the same event name with a different UserEvaluation value. It then
 * dismisses the dialog and finishes the owning activity, so the dialog never outlives its host.
 */
package com.belrino.gvphone.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.apps.framework.sub.AppFrameworkTemplate;
import com.tormerio.session.HSObservable;
import com.belrino.gvphone.R;

import java.util.HashMap;
import java.util.Map;

public class CallRatingDialog extends Dialog {

	/**
	 * Filled in onCreate and null until then, so bindListeners must not run earlier.
	 */
	private Button btnLevel1, btnLevel2, btnLevel3, btnLevel4;
	/**
	 * Finished on every exit so that the host activity closes together with the dialog.
	 */
	final CallRatingDialogActivity ownerActivity;

	public CallRatingDialog(CallRatingDialogActivity ownerActivity, Context context, int theme) {
		super(context, theme);
		this.ownerActivity = ownerActivity;
	}

	/**
	 * Each of the four buttons maps to one fixed label, from Excellent for level 1 down to Poor
	 * for level 4.
	 */
	private void bindListeners() {
		btnLevel1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("UserEvaluation", "Excellent");
				HSAnalytics
						.sharedAnalytics()
						.logEvent("Call_End_Quality_UserEvaluation", flurryParams);

				CallRatingDialog.this.dismiss();
				ownerActivity.finish();
			}
		});

		btnLevel2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("UserEvaluation", "Good");
				HSAnalytics
						.sharedAnalytics()
						.logEvent("Call_End_Quality_UserEvaluation", flurryParams);

				CallRatingDialog.this.dismiss();
				ownerActivity.finish();
			}
		});

		btnLevel3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("UserEvaluation", "Fair");
				HSAnalytics
						.sharedAnalytics()
						.logEvent("Call_End_Quality_UserEvaluation", flurryParams);

				CallRatingDialog.this.dismiss();
				ownerActivity.finish();
			}
		});
		btnLevel4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("UserEvaluation", "Poor");
				HSAnalytics
						.sharedAnalytics()
						.logEvent("Call_End_Quality_UserEvaluation", flurryParams);

				CallRatingDialog.this.dismiss();
				ownerActivity.finish();
			}
		});
	}

	@Override
	public void onBackPressed() {

		// Back counts as declining to rate and is logged as NoRate before the usual close
		// sequence.
		Map<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("UserEvaluation", "NoRate");
		HSAnalytics
				.sharedAnalytics()
				.logEvent("Call_End_Quality_UserEvaluation", flurryParams);

		CallRatingDialog.this.dismiss();
		ownerActivity.finish();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers the shared framework as an observer of the session observable each time the
		// dialog is created.
		HSObservable.getInstance().addObserver(AppFrameworkTemplate.sharedFramework());
		setContentView(R.layout.call_rating_alert);
		btnLevel1 = (Button) findViewById(R.id.bt_qa_level1);
		btnLevel2 = (Button) findViewById(R.id.bt_qa_level2);
		btnLevel3 = (Button) findViewById(R.id.bt_qa_level3);
		btnLevel4 = (Button) findViewById(R.id.bt_qa_level4);
		bindListeners();
	};
}
