package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google sign-in (Google Play services), which this project cannot use: only the members
 * the project calls.
 */
public class GoogleSignInAccount {
    private final String id;
    private final String idToken;

    public GoogleSignInAccount(String id, String idToken) {
        this.id = id;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }
}
