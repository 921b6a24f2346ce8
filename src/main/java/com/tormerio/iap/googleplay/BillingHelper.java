package com.tormerio.iap.googleplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingActivity;

import org.json.JSONException;

/** Buys a product through Play's in-app billing (v3): a buy intent from Play, then Play's purchase screen answers. */
public class BillingHelper {

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(Purchase purchase, BillingResult result);
    }

    static final int BILLING_RESPONSE_RESULT_OK = 0, BILLING_RESPONSE_RESULT_USER_CANCELED = 1,
            BILLING_RESPONSE_RESULT_ERROR = 6;

    private OnPurchaseFinishedListener pending;
    private int pendingRequest;

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnPurchaseFinishedListener listener, String extraData) {
        launch(activity, sku, "inapp", requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnPurchaseFinishedListener listener, String extraData) {
        launch(activity, sku, "subs", requestCode, listener, extraData);
    }

    private void launch(Activity activity, String sku, String type, int requestCode, OnPurchaseFinishedListener listener, String extraData) {
        Bundle buy = InAppBillingActivity.getBuyIntent(3, activity.getPackageName(), sku, type, extraData);
        int response = buy.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onPurchaseFinished(null, new BillingResult(response));
            return;
        }
        pending = listener;
        pendingRequest = requestCode;
        activity.startActivityForResult((Intent) buy.getParcelable("BUY_INTENT"), requestCode);
    }

    /** Play's purchase screen answered; false when no purchase of this request waits for it. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnPurchaseFinishedListener listener = pending;
        if (listener == null || requestCode != pendingRequest) {
            return false;
        }
        pending = null;
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onPurchaseFinished(null, new BillingResult(BILLING_RESPONSE_RESULT_USER_CANCELED));
            return true;
        }
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        Purchase purchase = null;
        try {
            purchase = response == BILLING_RESPONSE_RESULT_OK ? new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA")) : null;
        } catch (JSONException e) {
            response = BILLING_RESPONSE_RESULT_ERROR;
        }
        listener.onPurchaseFinished(purchase, new BillingResult(response));
        return true;
    }
}
