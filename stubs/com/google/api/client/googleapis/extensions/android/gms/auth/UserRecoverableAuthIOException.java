// Stand-in for google-api-client-android's UserRecoverableAuthIOException: an IOException
// carrying the Intent that lets the user grant access. The stand-in credential throws it for an
// account in GoogleAccountCredential.CONSENT_NEEDED.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import java.io.IOException;

public class UserRecoverableAuthIOException extends IOException {

    private final Intent intent;

    public UserRecoverableAuthIOException(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
