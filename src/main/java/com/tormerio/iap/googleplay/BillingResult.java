package com.tormerio.iap.googleplay;

/** Play billing's answer: 0 is success, 1 the user cancelled, 3 billing unavailable, 4 no such item. */
public class BillingResult {

    private final int response;

    public BillingResult(int response) {
        this.response = response;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == BillingHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
