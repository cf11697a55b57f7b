// Stand-in for the Google API client's UserRecoverableAuthIOException: an IOException carrying the Intent that lets the user fix it; the stand-ins never throw it.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import java.io.IOException;

public class UserRecoverableAuthIOException extends IOException {
    private final Intent intent;

    /**
     * The real constructor wraps a UserRecoverableAuthException, not an Intent.
     */
    public UserRecoverableAuthIOException(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
