// Stand-in for Firebase (com.google.firebase); not rebuilt. Nothing is sent anywhere.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one default app at most and never reads the context, unlike Firebase, which also keeps
 * named apps.
 */
public final class FirebaseApp {
    private static FirebaseApp defaultApp = null;
    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        List<FirebaseApp> apps = new ArrayList<>();
        if (defaultApp != null) {
            apps.add(defaultApp);
        }
        return apps;
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (defaultApp != null) {
            throw new IllegalStateException("FirebaseApp name [DEFAULT] already exists!");
        }
        defaultApp = new FirebaseApp(options);
        return defaultApp;
    }

    /** Null until initializeApp. */
    public static synchronized FirebaseApp getDefault() {
        return defaultApp;
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
