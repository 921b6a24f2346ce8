/*
 * Hosts a dialog that asks the user to rate the quality of a call and logs the answer as an
 * analytics event. onCreate maps the "extra_call_type_key" extra to one of three event names and
 * then shows a RatingDialog. That dialog's dismiss listener finishes the activity, so any
 * dismissal also ends the host. Each of the four buttons logs UserEvaluation as Excellent, Good,
 * Fair or Poor, then dismisses and finishes. A back press logs NoRate, either in the dialog or in
 * the activity depending on which of them receives the key.
 */
package com.belrino.moplusapp.call;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.tormerio.app.analytics.Analytics;
import com.belrino.gvphone.R;
import com.belrino.tiger.api.CallManager;

import java.util.HashMap;

/**
 * Activity which hosts the call rating dialog and reports the chosen rating.
 */
public class CallRatingDialogActivity extends Activity {

    /**
     * Chosen once in onCreate before the dialog is shown, and read by every logging path in both
     * the dialog and the activity.
     */
    private String ratingEventName;

    private RatingDialog ratingDialog;

    /**
     * An inner, non-static class, so its handlers can use the activity's ratingEventName and
     * finish.
     */
    private class RatingDialog extends Dialog {


        private Button excellentButton;
        private Button goodButton;
        private Button fairButton;
        private Button poorButton;

        public RatingDialog(Context context, int theme) {
            super(context, theme);
        }

        /**
         * Must run after the four buttons are looked up in onCreate. Each listener builds a
         * one-entry map, for example UserEvaluation set to Good, and logs it under
         * ratingEventName.
         */
        private void bindRatingButtons() {
            excellentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View source) {
                    HashMap<String, String> paramsMap = new HashMap<String, String>();
                    paramsMap.put("UserEvaluation", "Excellent");
                    Analytics.logEventWithParams(ratingEventName, paramsMap);
                    // dismiss also fires the activity's OnDismissListener, which calls finish as
                    // well.
                    dismiss();
                    finish();
                }
            });
            goodButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View source) {
                    HashMap<String, String> paramsMap = new HashMap<String, String>();
                    paramsMap.put("UserEvaluation", "Good");
                    Analytics.logEventWithParams(ratingEventName, paramsMap);
                    dismiss();
                    finish();
                }
            });
            fairButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View source) {
                    HashMap<String, String> paramsMap = new HashMap<String, String>();
                    paramsMap.put("UserEvaluation", "Fair");
                    Analytics.logEventWithParams(ratingEventName, paramsMap);
                    dismiss();
                    finish();
                }
            });
            poorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View source) {
                    HashMap<String, String> paramsMap = new HashMap<String, String>();
                    paramsMap.put("UserEvaluation", "Poor");
                    Analytics.logEventWithParams(ratingEventName, paramsMap);
                    dismiss();
                    finish();
                }
            });
        }

        @Override
        public void onBackPressed() {
            HashMap<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("UserEvaluation", "NoRate");
            Analytics.logEventWithParams(ratingEventName, paramsMap);
            dismiss();
            finish();
            super.onBackPressed();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Runs on the first show, after the activity's setContentView call. It sets the same
            // layout again, and this is where the buttons are found and bound.
            super.onCreate(savedInstanceState);
            setContentView(R.layout.call_rating_alert);
            // The four buttons map in order to levels 1 through 4, from Excellent down to Poor.
            excellentButton = (Button) findViewById(R.id.bt_qa_level1);
            goodButton = (Button) findViewById(R.id.bt_qa_level2);
            fairButton = (Button) findViewById(R.id.bt_qa_level3);
            poorButton = (Button) findViewById(R.id.bt_qa_level4);
            bindRatingButtons();
        }
    }

    @Override
    public void onBackPressed() {
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("UserEvaluation", "NoRate");
        Analytics.logEventWithParams(ratingEventName, paramsMap);
        if (ratingDialog != null && ratingDialog.isShowing()) {
            ratingDialog.dismiss();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as 0. For example, the value of SIP_TO_SIP gives
        // CallRating_SipCall, and any value matching neither type gives CallRating_PayCall.
        int typeID = getIntent().getIntExtra("extra_call_type_key", 0);
        if (typeID == CallManager.CallType.XMPP_TO_XMPP.getValue()) {
            ratingEventName = "CallRating_GTalkCall";
        } else if (typeID == CallManager.CallType.SIP_TO_SIP.getValue()) {
            ratingEventName = "CallRating_SipCall";
        } else {
            ratingEventName = "CallRating_PayCall";
        }

        // The activity's own layout sits behind the dialog.
        setContentView(R.layout.add_contacts_dialog);
        if (ratingDialog != null && ratingDialog.isShowing()) {
            ratingDialog.dismiss();
        }
        // Styled with R.style.dialog.
        ratingDialog = new RatingDialog(this, R.style.dialog);
        // Ties the activity's lifetime to the dialog, so button presses, back and dismissal all
        // end it.
        ratingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        // This layout is set before show; the buttons themselves are bound later in
        // RatingDialog.onCreate.
        ratingDialog.setContentView(R.layout.call_rating_alert);
        ratingDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here fires the dismiss listener too, whose finish call comes while the
        // activity is already being destroyed.
        if (ratingDialog != null && ratingDialog.isShowing()) {
            ratingDialog.dismiss();
        }
    }
}
