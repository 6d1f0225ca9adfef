// Stand-in for Firebase Auth's FirebaseAuthInvalidUserException: thrown by the in-memory FirebaseAuth for no account has this email, or it is disabled.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidUserException extends FirebaseException {
    public FirebaseAuthInvalidUserException(String message) { super(message); }
}
