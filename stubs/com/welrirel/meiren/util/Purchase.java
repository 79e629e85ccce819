package com.welrirel.meiren.util;

/**
 * Stand-in for the Google Play in-app billing helper (a billing service, not rebuilt here). One purchase of a sku.
 */
public class Purchase {
    private final String mSku;
    private final String mOrderId;
    private final String mDeveloperPayload;

    /**
     * The sample builds this from purchase JSON.
     */
    public Purchase(String sku, String orderId, String developerPayload) {
        mSku = sku;
        mOrderId = orderId;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    @Override
    public String toString() {
        return "Purchase " + mSku + " " + mOrderId;
    }
}
