/* Stand-in for the Firebase app (not served here): holds the application context that the other
 * Firebase stand-ins read through. */
package com.google.firebase;

import android.app.ActivityThread;
import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context.getApplicationContext();
    }

    // One app per process: a later call keeps the application context it is given.
    public static synchronized FirebaseApp initializeApp(Context context) {
        // Every call replaces the app here, whereas Firebase's initializeApp(Context) returns the
        // default app it already set up.
        instance = new FirebaseApp(context);
        return instance;
    }

    // Without an explicit call the app is set up from the running application, as Firebase's
    // start-up provider does.
    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            instance = new FirebaseApp(ActivityThread.currentApplication());
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
