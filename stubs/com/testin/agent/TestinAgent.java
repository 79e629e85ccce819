package com.testin.agent;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Testin crash agent (an outside service, not served here): logging only.
 */
public class TestinAgent {
    private static final String TAG = "TestinAgent";

    public static void init(Context context) {
        Log.i(TAG, "init " + context.getPackageName());
    }

    public static void setLocalDebug(boolean debug) {
        Log.i(TAG, "setLocalDebug " + debug);
    }
}
