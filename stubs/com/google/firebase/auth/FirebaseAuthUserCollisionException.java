// Stand-in for Firebase Auth's FirebaseAuthUserCollisionException: thrown by the in-memory FirebaseAuth for the email is already used by another account.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthUserCollisionException extends FirebaseException {
    public FirebaseAuthUserCollisionException(String message) { super(message); }
}
