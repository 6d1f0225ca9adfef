// Stand-in for Firebase Auth's FirebaseAuth: email/password accounts kept in memory for the process,
// failing with the exceptions the real service gives.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    /**
     * Accounts and the signed-in user live only in memory here, unlike the real client, which
     * keeps the signed-in user across app restarts.
     */
    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() { return INSTANCE; }

    public static FirebaseAuth getInstance(FirebaseApp app) { return INSTANCE; }

    public FirebaseUser getCurrentUser() { return currentUser; }

    /**
     * Returns a task that is already complete, while the real call reaches the service and
     * completes later.
     */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        Exception bad = checkEmail(email);
        FirebaseUser user = accounts.get(key(email));
        if (bad == null && user == null) bad = new FirebaseAuthInvalidUserException("There is no user record corresponding to this identifier. The user may have been deleted.");
        if (bad == null && !user.password.equals(password)) bad = new FirebaseAuthInvalidCredentialsException("The password is invalid or the user does not have a password.");
        if (bad != null) return Tasks.forException(bad);
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    /** Creates the account and signs it in. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        Exception bad = checkEmail(email);
        if (bad == null && accounts.containsKey(key(email))) bad = new FirebaseAuthUserCollisionException("The email address is already in use by another account.");
        if (bad == null && (password == null || password.length() < 6)) bad = new FirebaseAuthWeakPasswordException("The given password is invalid. [ Password should be at least 6 characters ]");
        if (bad != null) return Tasks.forException(bad);
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28), email.trim(), password);
        accounts.put(key(email), user);
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    /** Succeeds for a known account (no mail leaves this machine). */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        Exception bad = checkEmail(email);
        if (bad == null && !accounts.containsKey(key(email))) bad = new FirebaseAuthInvalidUserException("There is no user record corresponding to this identifier. The user may have been deleted.");
        return bad != null ? Tasks.forException(bad) : Tasks.forResult(null);
    }

    public void signOut() { currentUser = null; }

    private static String key(String email) { return email.trim().toLowerCase(java.util.Locale.ROOT); }

    private static Exception checkEmail(String email) {
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return new FirebaseAuthInvalidCredentialsException("The email address is badly formatted.");
        }
        return null;
    }
}
