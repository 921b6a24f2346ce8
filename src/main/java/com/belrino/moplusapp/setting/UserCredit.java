package com.belrino.moplusapp.setting;

import android.content.Context;

/** The signed-in account's credit. */
public class UserCredit {

    public UserCredit(Context context) {
    }

    public float getValue() {
        return BillingManager.getInstance().getCredits();
    }
}
