package com.android.vending.billing.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the in-app billing helper (no store can be reached here). It answers unpaid: setup
 * succeeds, the inventory holds no purchase and every purchase flow ends in a failure result. Its
 * answers arrive later on the main thread, as a billing service's do.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDisposed;

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        post(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable."), null);
            }
        });
    }

    /**
     * No purchase activity is ever started, so no result belongs to this helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mDisposed = true;
    }

    private void post(final Runnable answer) {
        mHandler.post(new Runnable() {
            public void run() {
                if (!mDisposed) answer.run();
            }
        });
    }
}
