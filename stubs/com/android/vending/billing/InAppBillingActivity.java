// Stand-in for Google Play's in-app billing (v3): its buy-intent answer and its purchase screen. No payment can be taken
// here, so Play answers BILLING_UNAVAILABLE, unless a test's own call has set a purchase of the product (setPurchase).
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class InAppBillingActivity extends Activity {

    private static final Set<String> paid = new HashSet<String>();

    /** Only a test calls this: the user will pay for the next purchase of the product. */
    public static synchronized void setPurchase(String sku) {
        paid.add(sku);
    }

    /** Play's answer to buying a product: RESPONSE_CODE, and for a paid one BUY_INTENT, its purchase screen. */
    public static synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!paid.remove(sku)) {
            answer.putInt("RESPONSE_CODE", 3);
            return answer;
        }
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", new Intent().setClassName(packageName, InAppBillingActivity.class.getName())
                .putExtra("sku", sku).putExtra("payload", developerPayload));
        return answer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            String data = new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("packageName", getPackageName())
                    .put("productId", getIntent().getStringExtra("sku")).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0).put("developerPayload", getIntent().getStringExtra("payload"))
                    .put("purchaseToken", UUID.randomUUID().toString()).toString();
            setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                    .putExtra("INAPP_DATA_SIGNATURE", ""));
        } catch (JSONException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
