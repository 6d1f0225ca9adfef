// Stand-in for Cloud Firestore's WriteBatch: writes collected and applied to the in-memory store all or none.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WriteBatch {
    private final List<Store.Op> ops = new ArrayList<>();

    WriteBatch() {}

    public WriteBatch set(DocumentReference documentRef, Object data) {
        ops.add(documentRef.op("set", data));
        return this;
    }

    public WriteBatch update(DocumentReference documentRef, Map<String, Object> data) {
        ops.add(documentRef.op("update", data));
        return this;
    }

    public WriteBatch delete(DocumentReference documentRef) {
        ops.add(new Store.Op("delete", documentRef.path, null));
        return this;
    }

    /**
     * A committed batch can be changed and committed again here, whereas Firestore throws
     * IllegalStateException.
     */
    public Task<Void> commit() { return FirebaseFirestore.write(ops, null); }
}
