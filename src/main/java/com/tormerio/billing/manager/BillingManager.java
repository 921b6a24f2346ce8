package com.tormerio.billing.manager;

import android.content.Context;
import android.content.Intent;

import com.tormerio.billing.utils.BillingLog;
import com.tormerio.iap.googleplay.BillingHelper;
import com.tormerio.iap.googleplay.BillingResult;
import com.tormerio.iap.googleplay.Purchase;
import com.tormerio.iap.googleplay.PurchaseActivity;

/** Buys Play products through PurchaseActivity; the app's listener hears each purchase's outcome. */
public class BillingManager {

    private static final BillingManager instance = new BillingManager();

    public final BillingHelper billingHelper = new BillingHelper();
    private BillingHelper.OnPurchaseFinishedListener listener;

    public static BillingManager getInstance() {
        return instance;
    }

    public void setListener(BillingHelper.OnPurchaseFinishedListener listener) {
        this.listener = listener;
    }

    /** Starts Play's purchase of a one-time product; extraData comes back with the purchase. */
    public void purchase(Context context, String sku, String extraData) {
        context.startActivity(new Intent(context, PurchaseActivity.class).putExtra("sku", sku).putExtra("itemType", "inapp")
                .putExtra("requestCode", 10001).putExtra("extraData", extraData).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void handlePurchaseResult(Purchase purchase, BillingResult result) {
        BillingLog.debug("purchase finished: " + result.getResponse() + ", " + (purchase == null ? null : purchase.getSku()));
        if (listener != null) {
            listener.onPurchaseFinished(purchase, result);
        }
    }
}
