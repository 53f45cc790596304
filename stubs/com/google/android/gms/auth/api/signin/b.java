// Stand-in for a Google sign-in result: successful when it carries an id token.
package com.google.android.gms.auth.api.signin;

public class b {
    private final String idToken;

    public b(String idToken) {
        this.idToken = idToken;
    }

    public boolean c() {
        return idToken != null;
    }

    public Account b() {
        return new Account();
    }

    public class Account {
        public String b() {
            return idToken;
        }
    }
}
