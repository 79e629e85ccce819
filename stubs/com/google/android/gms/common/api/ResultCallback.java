package com.google.android.gms.common.api;

/**
 * Stand-in for Google sign-in (Google Play services), which this project cannot use: only the members
 * the project calls.
 */
public interface ResultCallback<R> {
    void onResult(R result);
}
