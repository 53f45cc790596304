// Stand-in for app invites: no invitation is ever found.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;

public class AppInvite {
    public static final Object API = "appinvite.API";
    public static final InviteApi AppInviteApi = new InviteApi();

    public static class InviteApi {
        /**
         * Ignores its arguments and always reports failure, with no real lookup.
         */
        public PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity, boolean autoLaunchDeepLink) {
            return new PendingResult<>(new AppInviteInvitationResult(new Status(false), new Intent()));
        }
    }
}
