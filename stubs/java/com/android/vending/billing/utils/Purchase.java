package com.android.vending.billing.utils;

/**
 * Stand-in for the billing helper's purchase record (no store here).
 */
public class Purchase {
    private final String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
