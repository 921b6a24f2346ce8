package com.belrino.moplusapp.setting;

import android.content.Context;

import java.util.ArrayList;

/** BillingManager under the name the keypad and the app start use. */
public class CreditManager {

    public interface CreditListener extends BillingManager.PurchaseListener {
    }

    public static BillingManager getInstance() {
        return BillingManager.getInstance();
    }

    /** Sets up billing: the credit is followed from then on. */
    public static void initBilling(Context context) {
        BillingManager.getInstance();
    }

    public static void registerProducts(Context context, ArrayList<String> productIds) {
        BillingManager.getInstance().products.addAll(productIds);
    }
}
