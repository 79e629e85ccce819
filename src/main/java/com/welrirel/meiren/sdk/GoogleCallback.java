/*
 * Implements the Google API client connection and failure callbacks with empty bodies, so connect,
 * suspend and failure events are received and ignored.
 */
package com.welrirel.meiren.sdk;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleCallback implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    @Override
    public void onConnectionSuspended(int result) {
    }

    @Override
    public void onConnected(Bundle result) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }
}
