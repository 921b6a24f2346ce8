package com.belrino.moplusapp.util;

import com.belrino.tiger.api.TigerConfig;
import com.belrino.tiger.api.TigerManager;

import org.json.JSONException;
import org.json.JSONObject;

/** Asks the MoPlus server to add credit to the signed-in account: earned in the app (a rewarded video), or bought on Play. */
public class CreditRequests {

    public static com.tormerio.commons.a.a_2 requestAddCredits(int credits, com.tormerio.commons.a.a_2.b callback) {
        return request("credit/add", callback, "credits", credits);
    }

    /** Play took the payment for the product in this order; the server adds what the product buys. */
    public static com.tormerio.commons.a.a_2 requestPurchasedCredits(String productId, String orderId, com.tormerio.commons.a.a_2.b callback) {
        return request("credit/purchase", callback, "product", productId, "order_id", orderId);
    }

    private static com.tormerio.commons.a.a_2 request(String operation, com.tormerio.commons.a.a_2.b callback, Object... fields) {
        JSONObject body = new JSONObject();
        try {
            body.put("token", TigerManager.getInstance().getAccountService().getCredential());
            for (int i = 0; i < fields.length; i += 2) {
                body.put((String) fields[i], fields[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return new com.tormerio.commons.a.a_2(TigerManager.getInstance().getConfig().getString(TigerConfig.ConfigKey.CSCF_PROXY)
                + "/" + operation, body, callback);
    }
}
