// Stand-in for a Google sign-in result: successful when it carries an id token.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
    private final String idToken;

    public GoogleSignInResult(String idToken) {
        this.idToken = idToken;
    }

    public boolean isSuccess() {
        return idToken != null;
    }

    public Account getSignInAccount() {
        return new Account();
    }

    public class Account {
        public String getIdToken() {
            return idToken;
        }
    }
}
