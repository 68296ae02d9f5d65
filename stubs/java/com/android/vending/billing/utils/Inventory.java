package com.android.vending.billing.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the billing helper's inventory (no store here): it holds the purchases the store
 * reported, and the stand-in store reports none.
 */
public class Inventory {
    final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }
}
