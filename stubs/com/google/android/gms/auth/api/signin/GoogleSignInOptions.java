// Stand-in for Google sign-in options; the builder keeps nothing.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions d_3 = new GoogleSignInOptions();

    public static class a {
        public a(GoogleSignInOptions options) {
        }

        public a a(String serverClientId) {
            return this;
        }

        public a b() {
            return this;
        }

        public GoogleSignInOptions d() {
            return new GoogleSignInOptions();
        }
    }
}
