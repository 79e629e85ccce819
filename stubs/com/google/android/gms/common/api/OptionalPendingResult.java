package com.google.android.gms.common.api;

/**
 * Stand-in for Google sign-in (Google Play services), which this project cannot use: only the members
 * the project calls. Every result here is done at once.
 */
public class OptionalPendingResult<R> {
    private final R result;

    public OptionalPendingResult(R result) {
        this.result = result;
    }

    public boolean isDone() {
        // Always true here, while a real result can still be pending.
        return true;
    }

    public R get() {
        return result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
