package com.welrirel.meiren.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Play in-app billing helper (a billing service, not rebuilt here). It answers unpaid: setup succeeds, the inventory holds nothing and a purchase flow ends at
 * once as cancelled by the user. Only a test's own call to addTestPurchase hands it a paid
 * purchase; the purchase flow and the inventory then return it, and consumeAsync consumes it.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    private static final String TAG = "IabHelper";
    private static final Map<String, Purchase> PAID = new HashMap<String, Purchase>();

    private boolean mSetupDone = false;
    private boolean mDebugLog = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** For tests only: the store holds this paid purchase until it is consumed. */
    public static synchronized void addTestPurchase(Purchase purchase) {
        PAID.put(purchase.getSku(), purchase);
    }

    /**
     * The key is ignored here, while the sample helper checks purchase signatures with it.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        mSetupDone = true;
        logDebug("Setup finished.");
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public boolean getSetupDone() {
        return mSetupDone;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        Inventory inventory;
        synchronized (IabHelper.class) {
            inventory = new Inventory(new HashMap<String, Purchase>(PAID));
        }
        logDebug("Inventory: " + inventory);
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                inventory);
    }

    /**
     * Answers at once, while the sample helper opens Google Play's purchase screen and reports
     * through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
            String extraData) {
        Purchase purchase;
        synchronized (IabHelper.class) {
            purchase = PAID.get(sku);
        }
        logDebug("Purchase flow for " + sku + ", payload " + extraData + ": " + purchase);
        if (purchase == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        }
    }

    /**
     * Calls back at once on the caller's thread, while the sample helper consumes on a background
     * thread.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        boolean owned;
        synchronized (IabHelper.class) {
            owned = purchase != null && PAID.remove(purchase.getSku()) != null;
        }
        if (owned) {
            listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume"));
        } else {
            listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned."));
        }
    }

    /** No purchase flow here waits for an activity result. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
