// Stand-in for Cloud Firestore's SnapshotMetadata: snapshots of the in-memory store never come from a cache.
package com.google.firebase.firestore;

public final class SnapshotMetadata {
    private final boolean fromCache;

    SnapshotMetadata(boolean fromCache) { this.fromCache = fromCache; }

    public boolean isFromCache() { return fromCache; }
}
