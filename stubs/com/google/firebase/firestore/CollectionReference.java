// Stand-in for Cloud Firestore's CollectionReference: a collection (or sub-collection) path of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import java.util.Collections;
import java.util.Map;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String path) { super(firestore, path); }

    /** A reference with a new random id. */
    public DocumentReference document() { return document(Store.newId()); }

    public DocumentReference document(String documentPath) {
        String path = this.path + "/" + documentPath.replaceAll("^/+|/+$", "");
        if (documentPath.isEmpty() || path.split("/").length % 2 != 0) throw new IllegalArgumentException("Invalid document reference: " + documentPath);
        return new DocumentReference(firestore, path);
    }

    /** Stores the data (a map or an object) as a new document with a random id. */
    public Task<DocumentReference> add(Object data) {
        DocumentReference ref = document();
        return FirebaseFirestore.write(Collections.singletonList(new Store.Op("set", ref.path, DocumentReference.fields(data))), ref);
    }
}
