// Stand-in for Cloud Firestore's DocumentSnapshot: one document of the in-memory store as read at one moment.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    final DocumentReference ref;
    final Map<String, Object> data;

    DocumentSnapshot(DocumentReference ref, Map<String, Object> data) {
        this.ref = ref;
        this.data = data;
    }

    public String getId() { return ref.getId(); }

    public boolean exists() { return data != null; }

    /** The fields, or null when the document does not exist. */
    public Map<String, Object> getData() { return Store.copy(data); }

    /** The value at a field path (e.g. "profile.metadata.isOnline"), or null. */
    public Object get(String field) {
        Object v = data == null ? Store.MISSING : Store.get(data, field);
        return v == Store.MISSING ? null : Store.norm(v);
    }

    public String getString(String field) { return as(field, String.class); }

    public Boolean getBoolean(String field) { return as(field, Boolean.class); }

    /** The document as an object of the given class, its properties read by name; null when it does not exist. */
    @SuppressWarnings("unchecked")
    public <T> T toObject(Class<T> valueType) { return data == null ? null : (T) Store.toType(data, valueType); }

    private <T> T as(String field, Class<T> type) {
        Object v = get(field);
        if (v != null && !type.isInstance(v)) throw new RuntimeException("Field '" + field + "' is not a " + type.getName());
        return type.cast(v);
    }
}
