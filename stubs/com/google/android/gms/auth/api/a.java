// Stand-in for Google sign-in: the sign-in intent goes to the host, and the result is read from the
// intent that the host hands back (an id token in the extra "idToken" means success).
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.b;
import com.google.android.gms.common.api.c;

public class a {
    public static final Object f = "auth.GOOGLE_SIGN_IN_API";
    public static final SignInApi k = new SignInApi();

    public static class SignInApi {
        public Intent a(c client) {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        }

        public b a(Intent data) {
            return new b(data == null ? null : data.getStringExtra("idToken"));
        }
    }
}
