// Stand-in for Cloud Firestore's QuerySnapshot: the result of a query of the in-memory store and what changed since the last one.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

public class QuerySnapshot {
    private final List<DocumentSnapshot> documents;
    private final List<DocumentChange> changes = new ArrayList<>();

    QuerySnapshot(List<DocumentSnapshot> documents, List<DocumentSnapshot> changed) {
        this.documents = documents;
        for (DocumentSnapshot d : changed) changes.add(new DocumentChange(d));
    }

    public List<DocumentSnapshot> getDocuments() { return new ArrayList<>(documents); }

    public List<DocumentChange> getDocumentChanges() { return new ArrayList<>(changes); }

    public <T> List<T> toObjects(Class<T> clazz) {
        List<T> out = new ArrayList<>();
        for (DocumentSnapshot d : documents) out.add(d.toObject(clazz));
        return out;
    }

    public SnapshotMetadata getMetadata() { return new SnapshotMetadata(false); }
}
