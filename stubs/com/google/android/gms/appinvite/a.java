// Stand-in for app invites: no invitation is ever found.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.c;

public class a {
    public static final Object b = "appinvite.API";
    public static final InviteApi c = new InviteApi();

    public static class InviteApi {
        public PendingResult<d> a(c client, Activity activity, boolean autoLaunchDeepLink) {
            return new PendingResult<>(new d(new Status(false), new Intent()));
        }
    }
}
