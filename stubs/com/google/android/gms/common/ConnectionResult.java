package com.google.android.gms.common;

/**
 * Stand-in for Google sign-in (Google Play services), which this project cannot use: only the members
 * the project calls. A failed connection's result.
 */
public class ConnectionResult {
}
