// Stand-in for the Firebase app holder: not the real library. It keeps the application Context
// that the analytics and remote-config stand-ins share; FirebaseAnalytics.getInstance(Context)
// hands it on, as the app calls that first in every activity.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized void initializeApp(Context context) {
        Context app = context.getApplicationContext();
        // Replaced for another Context; Firebase keeps its first default app.
        if (instance == null || instance.applicationContext != app) {
            instance = new FirebaseApp(app);
        }
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirebaseApp is not initialized in this process");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
