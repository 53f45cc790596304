// Stand-in for Google sign-in: the sign-in intent goes to the host, and the result is read from the
// intent that the host hands back (an id token in the extra "idToken" means success).
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class Auth {
    public static final Object GOOGLE_SIGN_IN_API = "auth.GOOGLE_SIGN_IN_API";
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static class SignInApi {
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            return new GoogleSignInResult(data == null ? null : data.getStringExtra("idToken"));
        }
    }
}
