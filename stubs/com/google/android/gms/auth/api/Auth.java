package com.google.android.gms.auth.api;

import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google sign-in (Google Play services), which this project cannot use: only the members
 * the project calls. No account is cached on this machine, so a silent sign-in fails at once; the sign-in
 * screen's answer is an intent whose extras EXTRA_ID and EXTRA_TOKEN carry the account.
 */
public final class Auth {
    public static final Object GOOGLE_SIGN_IN_API = GoogleSignInOptions.class;
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_TOKEN = "token";

    public static final class SignInApi {
        public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
            // Always fails here. Play services can sign in silently with a cached account.
            return new OptionalPendingResult<GoogleSignInResult>(new GoogleSignInResult(null));
        }

        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(ACTION_SIGN_IN);
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || TextUtils.isEmpty(data.getStringExtra(EXTRA_ID))
                    || TextUtils.isEmpty(data.getStringExtra(EXTRA_TOKEN))) {
                return new GoogleSignInResult(null);
            }
            return new GoogleSignInResult(
                    new GoogleSignInAccount(data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_TOKEN)));
        }

        public OptionalPendingResult<Status> signOut(GoogleApiClient client) {
            return new OptionalPendingResult<Status>(new Status(true));
        }
    }
}
