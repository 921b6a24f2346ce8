package com.tormerio.iap.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as Play reports it (INAPP_PURCHASE_DATA). */
public class Purchase {

    private final JSONObject data;

    public Purchase(String json) throws JSONException {
        data = new JSONObject(json);
    }

    public String getSku() {
        return data.optString("productId");
    }

    public String getOrderId() {
        return data.optString("orderId");
    }
}
