package com.android.vending.billing.utils;

/**
 * Stand-in for the billing helper's result (no store here): a response code and a message, 0 being
 * success.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
