// Stand-in for an app-invite lookup's result.
package com.google.android.gms.appinvite;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

/**
 * A concrete class here, whereas the real one is an interface.
 */
public class AppInviteInvitationResult {
    private final Status status;
    private final Intent intent;

    public AppInviteInvitationResult(Status status, Intent intent) {
        this.status = status;
        this.intent = intent;
    }

    public Status getStatus() {
        return status;
    }

    public Intent getInvitationIntent() {
        return intent;
    }
}
