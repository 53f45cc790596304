// Stand-in for the play-services API client: built from its APIs, connected and disconnected by
// the activity; it talks to nothing.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public class c {
    public interface c_2 {
        void a(ConnectionResult connectionResult);
    }

    public static class a {
        public a(Context context) {
        }

        public a a(Activity activity, c_2 listener) {
            return this;
        }

        public a a(Object api) {
            return this;
        }

        public a a(Object api, Object options) {
            return this;
        }

        public c b() {
            return new c();
        }
    }

    public void e() {
    }

    public void g() {
    }
}
