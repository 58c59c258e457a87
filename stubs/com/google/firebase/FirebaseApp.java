// Stand-in for Firebase's FirebaseApp (firebase-common): the default app, made once.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp sDefault;

    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sDefault == null) {
            Context app = context.getApplicationContext();
            sDefault = new FirebaseApp(app != null ? app : context);
        }
        return sDefault;
    }

    public static synchronized FirebaseApp getInstance() {
        if (sDefault == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return sDefault;
    }

    public Context getApplicationContext() {
        return mContext;
    }
}
