// Stand-in for Cloud Firestore's FirebaseFirestoreSettings and its Builder.
package com.google.firebase.firestore;

public final class FirebaseFirestoreSettings {
    /**
     * Never read here, while the real setting enables the local on-disk cache.
     */
    private final boolean persistenceEnabled;

    private FirebaseFirestoreSettings(boolean persistenceEnabled) { this.persistenceEnabled = persistenceEnabled; }

    public static final class Builder {
        private boolean persistenceEnabled = true;

        public Builder setPersistenceEnabled(boolean enabled) {
            persistenceEnabled = enabled;
            return this;
        }

        public FirebaseFirestoreSettings build() { return new FirebaseFirestoreSettings(persistenceEnabled); }
    }
}
