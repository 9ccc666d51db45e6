package com.android.billingclient.api;

/** Part of the Play billing stand-in (see BillingClient): a response code. */
public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
