// Stand-in for Cloud Firestore's MetadataChanges: the in-memory store has no pending or cached state, so both behave alike.
package com.google.firebase.firestore;

public enum MetadataChanges { EXCLUDE, INCLUDE }
