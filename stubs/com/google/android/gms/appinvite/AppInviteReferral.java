// Stand-in for the app-invite reference helper: reads the invitation id from the invite intent.
package com.google.android.gms.appinvite;

import android.content.Intent;

public class AppInviteReferral {
    public static String getInvitationId(Intent intent) {
        return intent.getStringExtra("invitation_id");
    }
}
