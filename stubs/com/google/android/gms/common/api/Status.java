package com.google.android.gms.common.api;

/**
 * Stand-in for Google sign-in (Google Play services), which this project cannot use: only the members
 * the project calls.
 */
public class Status {
    private final boolean success;

    public Status(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
