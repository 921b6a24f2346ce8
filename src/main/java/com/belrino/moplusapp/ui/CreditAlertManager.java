package com.belrino.moplusapp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.belrino.gvphone.R;
import com.belrino.moplusapp.setting.BillingManager;
import com.belrino.moplusapp.setting.EarnCreditActivity;

/** The alerts that offer more credit: the balance with a way to earn, and the one shown when Google calling is unavailable. */
public class CreditAlertManager {

    private static final CreditAlertManager instance = new CreditAlertManager();

    private AlertDialog shown;

    public static CreditAlertManager getInstance() {
        return instance;
    }

    public void showCreditAlert(Activity activity, boolean fromBoard) {
        show(activity, activity.getString(R.string.add_credit_to_account) + " "
                + String.format("%.2f", BillingManager.getInstance().getCredits()));
    }

    /** Shown once, unless asked again. */
    public void showEarnCreditAlert(Activity activity, boolean once) {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
        if (once && prefs.getString("google_unavailable_earn_credit_alert_was_shown", "").length() > 0) {
            return;
        }
        prefs.edit().putString("google_unavailable_earn_credit_alert_was_shown", "shown").commit();
        show(activity, activity.getString(R.string.google_unavaiable_text));
    }

    /** The credit changed: an alert still offering credit goes away. */
    public void update(Activity activity, boolean show) {
        if (shown != null && shown.isShowing()) {
            shown.dismiss();
        }
        if (show) {
            showCreditAlert(activity, false);
        }
    }

    private void show(final Activity activity, String message) {
        shown = new AlertDialog.Builder(activity).setMessage(message).setNegativeButton(R.string.later, null)
                .setPositiveButton(R.string.get_credits_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(activity, EarnCreditActivity.class)
                                .putExtra("fromWhere", EarnCreditActivity.EntryPoint.FROM_ALERT));
                    }
                }).create();
        shown.show();
    }
}
