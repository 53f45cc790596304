// Stand-in for an app-invite lookup's result.
package com.google.android.gms.appinvite;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

public class d {
    private final Status status;
    private final Intent intent;

    public d(Status status, Intent intent) {
        this.status = status;
        this.intent = intent;
    }

    public Status a() {
        return status;
    }

    public Intent b() {
        return intent;
    }
}
