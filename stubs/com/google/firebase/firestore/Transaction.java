// Stand-in for Cloud Firestore's Transaction: reads the in-memory store and collects writes applied together at the end.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Transaction {
    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    final List<Store.Op> ops = new ArrayList<>();

    Transaction() {}

    public DocumentSnapshot get(DocumentReference documentRef) throws FirebaseFirestoreException {
        return new DocumentSnapshot(documentRef, Store.read(documentRef.path));
    }

    public Transaction update(DocumentReference documentRef, Map<String, Object> data) {
        ops.add(documentRef.op("update", data));
        return this;
    }
}
