package com.belrino.tiger.api;

import org.json.JSONException;
import org.json.JSONObject;

/** The account the SDK hands out; Account2 under its older name. */
public class Account extends Account2 {

    Account(JSONObject json) throws JSONException {
        super(json);
    }
}
