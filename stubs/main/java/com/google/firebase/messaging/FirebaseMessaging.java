// Stand-in for Firebase (com.google.firebase); not rebuilt. Nothing is sent anywhere.
// The registration token is made here once the default app exists, and kept in memory.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private String token = null;

    private FirebaseMessaging() {
    }

    /** Throws, as Firebase does, while there is no default app. */
    public static synchronized FirebaseMessaging getInstance() {
        if (FirebaseApp.getDefault() == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            token = FirebaseApp.getDefault().getOptions().getGcmSenderId() + ":" + UUID.randomUUID();
        }
        return Tasks.forResult(token);
    }
}
