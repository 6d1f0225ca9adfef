// Stand-in for Cloud Firestore's DocumentReference: reads, writes and listens to one document of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class DocumentReference {
    final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }

    public CollectionReference collection(String collectionPath) { return firestore.collection(path + "/" + collectionPath); }

    public Task<DocumentSnapshot> get() { return Tasks.forResult(new DocumentSnapshot(this, Store.read(path))); }

    public Task<DocumentSnapshot> get(Source source) { return get(); }

    /** Replaces the document with the data (a map, or an object mapped by its property names). */
    public Task<Void> set(Object data) { return FirebaseFirestore.write(Collections.singletonList(op("set", data)), null); }

    public Task<Void> set(Object data, SetOptions options) { return FirebaseFirestore.write(Collections.singletonList(op("merge", data)), null); }

    /** Changes the given fields (dotted paths reach nested ones); fails NOT_FOUND when the document is missing. */
    public Task<Void> update(Map<String, Object> data) { return FirebaseFirestore.write(Collections.singletonList(op("update", data)), null); }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(field, value);
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        return update(data);
    }

    public Task<Void> delete() { return FirebaseFirestore.write(Collections.singletonList(new Store.Op("delete", path, null)), null); }

    /** Calls the listener now and after each write that changes this document, until removed. */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return Store.watch(new Store.Watch() {
            private boolean sent;
            private Map<String, Object> last;

            @Override Runnable check() {
                Map<String, Object> now = Store.read(path);
                if (sent && Objects.equals(now, last)) return null;
                sent = true;
                last = now;
                DocumentSnapshot snapshot = new DocumentSnapshot(DocumentReference.this, now);
                return () -> { if (active) listener.onEvent(snapshot, null); };
            }
        });
    }

    Store.Op op(String kind, Object data) { return new Store.Op(kind, path, fields(data)); }

    @SuppressWarnings("unchecked")
    static Map<String, Object> fields(Object data) {
        Object fields = data instanceof Map ? data : Store.norm(data);
        if (!(fields instanceof Map)) throw new IllegalArgumentException("Invalid data: " + data);
        return (Map<String, Object>) fields;
    }
}
