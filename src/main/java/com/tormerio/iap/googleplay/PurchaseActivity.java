/*
 * Hosts a billing purchase flow in a title-less activity: the launching intent supplies sku, item
 * type, request code and extra data, and onCreate starts a one-time or subscription flow on the
 * shared BillingHelper held by BillingManager. onActivityResult marks a result as received and
 * forwards it to the helper; the listener passes the outcome to BillingManager and finishes the
 * activity. If the activity is destroyed with no result, onDestroy forwards one without data
 * itself.
 */
package com.tormerio.iap.googleplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import com.tormerio.billing.manager.BillingManager;
import com.tormerio.billing.utils.BillingLog;

public class PurchaseActivity extends Activity {
	String sku;
	String itemType;
	int requestCode;
	/**
	 * getStringExtra in onCreate replaces this default and yields null when the intent lacks the
	 * extra.
	 */
	String extraData = "";
	public BillingHelper billing;
	/**
	 * Set only in onActivityResult; onDestroy reads it to decide whether to report a result
	 * itself.
	 */
	boolean resultReceived = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		BillingLog.debug("onActivityResult(" + requestCode + "," + resultCode + ","  + data);
		resultReceived = true;
		this.billing.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
		sku = intent.getStringExtra("sku");
		BillingLog.debug("============ itemType:" +  intent.getStringExtra("itemType"));
		itemType = intent.getStringExtra("itemType");
		// A missing requestCode extra defaults to 0.
		requestCode = intent.getIntExtra("requestCode", 0);
		extraData = intent.getStringExtra("extraData");
		billing = BillingManager.getInstance().billingHelper;
		// An item type other than "inapp" or "subs" launches no flow, and nothing in this class
		// then finishes the activity.
		if (TextUtils.equals(itemType, "inapp")) {
			billing.launchPurchaseFlow(this, sku, requestCode, purchaseListener, extraData);
		} else if (TextUtils.equals(itemType, "subs")) {
			billing.launchSubscriptionPurchaseFlow(this, sku, requestCode, purchaseListener, extraData);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!resultReceived) {
			// Report the purchase as cancelled when no activity result arrived.
			billing.handleActivityResult(requestCode, 201, null);
		}
	}

	private BillingHelper.OnPurchaseFinishedListener purchaseListener = new BillingHelper.OnPurchaseFinishedListener() {

		@Override
		public void onPurchaseFinished(Purchase purchase, BillingResult error) {
			BillingManager.getInstance().handlePurchaseResult(purchase, error);
			PurchaseActivity.this.finish();
		}
	};
}
