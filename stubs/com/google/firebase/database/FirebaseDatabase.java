// Stand-in for Firebase Realtime Database's FirebaseDatabase: only the instance and its persistence flag (AppModule's calls).
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private boolean persistenceEnabled;

    public static FirebaseDatabase getInstance() { return INSTANCE; }

    public static FirebaseDatabase getInstance(FirebaseApp app) { return INSTANCE; }

    public synchronized void setPersistenceEnabled(boolean isEnabled) { persistenceEnabled = isEnabled; }
}
