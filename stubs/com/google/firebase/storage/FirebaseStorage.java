// Stand-in for Firebase Storage's FirebaseStorage: objects kept as files under the app's cache directory.
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;
import java.io.File;

public class FirebaseStorage {
    private final File root;

    private FirebaseStorage(File dir) { root = new File(dir, "firebase-storage"); }

    /**
     * Without a default app this falls back to the temp directory, where Firebase throws
     * IllegalStateException.
     */
    public static FirebaseStorage getInstance() {
        try {
            return getInstance(FirebaseApp.getInstance());
        } catch (IllegalStateException noDefaultApp) {
            return new FirebaseStorage(new File(System.getProperty("java.io.tmpdir")));
        }
    }

    public static FirebaseStorage getInstance(FirebaseApp app) { return new FirebaseStorage(app.getApplicationContext().getCacheDir()); }

    public StorageReference getReference() { return new StorageReference(root, ""); }
}
