package com.welrirel.meiren.util;

import java.util.Map;

/**
 * Stand-in for the Google Play in-app billing helper (a billing service, not rebuilt here). The purchases owned, by sku.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap;

    Inventory(Map<String, Purchase> purchases) {
        mPurchaseMap = purchases;
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    @Override
    public String toString() {
        return mPurchaseMap.keySet().toString();
    }
}
