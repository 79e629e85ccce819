package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google sign-in (Google Play services), which this project cannot use: only the members
 * the project calls.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static class Builder {
        /**
         * The options are dropped, and Play services would keep them.
         */
        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
