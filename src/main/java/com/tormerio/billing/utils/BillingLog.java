package com.tormerio.billing.utils;

import android.util.Log;

/** The billing library's log. */
public class BillingLog {

    public static void debug(String message) {
        Log.d("Billing", message);
    }
}
