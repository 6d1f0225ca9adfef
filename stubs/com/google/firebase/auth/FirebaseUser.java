// Stand-in for Firebase Auth's FirebaseUser: an in-memory account and its ID token (minted here, valid one hour).
package com.google.firebase.auth;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import org.json.JSONException;
import org.json.JSONObject;
import java.util.Base64;
import java.util.UUID;

public class FirebaseUser {
    private final String uid;
    private final String email;
    final String password;
    private GetTokenResult token;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() { return uid; }

    public String getEmail() { return email; }

    public String getDisplayName() { return null; }

    public Uri getPhotoUrl() { return null; }

    public String getPhoneNumber() { return null; }

    /**
     * Fixed to false here, while the real FirebaseUser reports whether the account's email address
     * has been verified.
     */
    public boolean isEmailVerified() { return false; }

    /** The cached token while it is valid, a new one when forced or expired. */
    public synchronized Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        long now = System.currentTimeMillis() / 1000;
        if (forceRefresh || token == null || token.getExpirationTimestamp() <= now) {
            try {
                JSONObject claims = new JSONObject().put("sub", uid).put("email", email).put("iat", now).put("exp", now + 3600)
                        .put("jti", UUID.randomUUID().toString());
                Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
                // An unsigned JWT with alg none is built locally, whereas real Firebase ID tokens
                // are RS256-signed by Firebase.
                String jwt = b64.encodeToString("{\"alg\":\"none\"}".getBytes()) + "." + b64.encodeToString(claims.toString().getBytes()) + ".";
                token = new GetTokenResult(jwt, now + 3600);
            } catch (JSONException e) {
                return Tasks.forException(e);
            }
        }
        return Tasks.forResult(token);
    }
}
