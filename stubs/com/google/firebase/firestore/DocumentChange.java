// Stand-in for Cloud Firestore's DocumentChange: a document added, changed or removed since a listener's last snapshot.
package com.google.firebase.firestore;

public class DocumentChange {
    private final DocumentSnapshot document;

    DocumentChange(DocumentSnapshot document) { this.document = document; }

    public DocumentSnapshot getDocument() { return document; }
}
