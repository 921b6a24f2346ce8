package com.belrino.moplusapp.util;

import com.belrino.tiger.api.Account2;
import com.belrino.tiger.api.TigerConfig;
import com.belrino.tiger.api.TigerManager;

import org.json.JSONException;
import org.json.JSONObject;

/** Asks the MoPlus server to add credit earned in the app (a rewarded video) to the account. */
public class CreditRequests {

    public static com.tormerio.commons.a.a_2 requestAddCredits(int credits, com.tormerio.commons.a.a_2.b callback) {
        Account2 account = TigerManager.getInstance().getAccountService().getAccount();
        JSONObject body = new JSONObject();
        try {
            body.put("account", account == null ? null : account.getId());
            body.put("credits", credits);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return new com.tormerio.commons.a.a_2(TigerManager.getInstance().getConfig().getString(TigerConfig.ConfigKey.CSCF_PROXY)
                + "/credit/add", body, callback);
    }
}
