// Stand-in for Google Identity (com.google.android.libraries.identity.googleid); not rebuilt.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.CustomCredential;

/**
 * Wraps the credential Bundle and reads the id token back from it.
 */
public final class GoogleIdTokenCredential extends CustomCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    public static final String BUNDLE_KEY_ID = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID";
    public static final String BUNDLE_KEY_ID_TOKEN = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN";

    private GoogleIdTokenCredential(Bundle data) {
        super(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data);
    }

    /** Throws IllegalArgumentException when the data holds no id or no token. */
    public static GoogleIdTokenCredential createFrom(Bundle data) {
        // Google Identity throws GoogleIdTokenParsingException here, not IllegalArgumentException.
        if (data == null || data.getString(BUNDLE_KEY_ID) == null || data.getString(BUNDLE_KEY_ID_TOKEN) == null) {
            throw new IllegalArgumentException("The data is not a Google ID token credential");
        }
        return new GoogleIdTokenCredential(data);
    }

    public String getIdToken() {
        return getData().getString(BUNDLE_KEY_ID_TOKEN);
    }

    @Override
    public String toString() {
        return "GoogleIdTokenCredential(" + getData().getString(BUNDLE_KEY_ID) + ")";
    }
}
