// Stand-in for Cloud Firestore's FirebaseFirestore: entry to the process-wide in-memory store (Store).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import java.util.List;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();
    private volatile boolean started;

    public static FirebaseFirestore getInstance() { return INSTANCE; }

    public static FirebaseFirestore getInstance(FirebaseApp app) { return INSTANCE; }

    public FirebaseFirestoreSettings getFirestoreSettings() { return settings; }

    /** Like the real client, settings can't change once the instance has been used. */
    public synchronized void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        if (started) throw new IllegalStateException("FirebaseFirestore has already been started and its settings can no longer be changed.");
        this.settings = settings;
    }

    /** A collection by its path, e.g. "users" or "sessions/{id}/events". */
    public CollectionReference collection(String collectionPath) {
        started = true;
        String path = collectionPath.replaceAll("^/+|/+$", "");
        if (path.isEmpty() || path.split("/").length % 2 == 0) throw new IllegalArgumentException("Invalid collection reference: " + collectionPath);
        return new CollectionReference(this, path);
    }

    public WriteBatch batch() {
        started = true;
        return new WriteBatch();
    }

    /** Runs the function against the store with no other write in between, then applies its writes. */
    public <T> Task<T> runTransaction(Transaction.Function<T> function) {
        started = true;
        T result;
        List<Runnable> events;
        try {
            synchronized (Store.LOCK) {
                Transaction transaction = new Transaction();
                result = function.apply(transaction);
                events = Store.apply(transaction.ops);
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        for (Runnable event : events) event.run();
        return Tasks.forResult(result);
    }

    static <T> Task<T> write(List<Store.Op> ops, T result) {
        try {
            Store.commit(ops);
            return Tasks.forResult(result);
        } catch (FirebaseFirestoreException e) {
            return Tasks.forException(e);
        }
    }
}
