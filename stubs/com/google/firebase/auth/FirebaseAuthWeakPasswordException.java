// Stand-in for Firebase Auth's FirebaseAuthWeakPasswordException: thrown by the in-memory FirebaseAuth for a password under 6 characters.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthWeakPasswordException extends FirebaseException {
    public FirebaseAuthWeakPasswordException(String message) { super(message); }
}
