// Stand-in for Google Play's in-app billing (v3): its buy-intent answer and its purchase screen. No payment can be taken
// here, so Play answers BILLING_UNAVAILABLE, unless a test's own call has set a purchase of the product (setPurchase).
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class InAppBillingActivity extends Activity {

    private static final Set<String> paid = new HashSet<String>();
    /** The purchase screens Play handed out for a paid product (their grant to it), and the orders they took (id to product). */
    private static final Map<String, String> granted = new HashMap<String, String>();
    private static final Map<String, String> orders = new HashMap<String, String>();

    /** Only a test calls this: the user will pay for the next purchase of the product. */
    public static synchronized void setPurchase(String sku) {
        paid.add(sku);
    }

    /** The product Play took the order for, as Play's server tells a developer's server; null when it took no such order. */
    public static synchronized String order(String orderId) {
        return orders.get(orderId);
    }

    /** Play's answer to buying a product: RESPONSE_CODE, and for a paid one BUY_INTENT, its purchase screen. */
    public static synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!paid.remove(sku)) {
            answer.putInt("RESPONSE_CODE", 3);
            return answer;
        }
        String grant = UUID.randomUUID().toString();
        granted.put(grant, sku);
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", new Intent().setClassName(packageName, InAppBillingActivity.class.getName())
                .putExtra("sku", sku).putExtra("payload", developerPayload).putExtra("grant", grant));
        return answer;
    }

    /** Takes the order when Play handed out this screen for a paid product; started any other way, it answers unpaid. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String orderId = "GPA." + UUID.randomUUID(), sku;
        synchronized (InAppBillingActivity.class) {
            sku = granted.remove(getIntent().getStringExtra("grant"));
            if (sku == null) {
                setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 3));
                finish();
                return;
            }
            orders.put(orderId, sku);
        }
        try {
            String data = new JSONObject().put("orderId", orderId).put("packageName", getPackageName())
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis())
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
