// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException: thrown by the in-memory FirebaseAuth for a malformed email or a wrong password.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {
    public FirebaseAuthInvalidCredentialsException(String message) { super(message); }
}
