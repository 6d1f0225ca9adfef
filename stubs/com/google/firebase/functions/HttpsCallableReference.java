// Stand-in for Cloud Functions' HttpsCallableReference: the backend's callables run here against the
// Firestore and Auth stand-ins; only registerLiveApp exists, any other name fails NOT_FOUND.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) { this.name = name; }

    /**
     * The task is already complete when returned, whereas the SDK's task completes later after a
     * network round trip.
     */
    public Task<HttpsCallableResult> call(Object data) {
        try {
            if (!name.equals("registerLiveApp")) throw new FirebaseFunctionsException("NOT_FOUND", FirebaseFunctionsException.Code.NOT_FOUND, null);
            return Tasks.forResult(new HttpsCallableResult(registerLiveApp(data instanceof Map ? (Map<?, ?>) data : Collections.emptyMap())));
        } catch (FirebaseFunctionsException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Finds the liveapps document of the package (field packageName, else package) or creates it
     * (id: appId when given), adds its id to the caller's users/{uid} preferences.installedApps,
     * and answers {appId, linkedToUser: true}.
     */
    private static Map<String, Object> registerLiveApp(Map<?, ?> data) throws FirebaseFunctionsException {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) throw new FirebaseFunctionsException("UNAUTHENTICATED", FirebaseFunctionsException.Code.UNAUTHENTICATED, null);
        String packageName = text(data.get("packageName"));
        String appId = text(data.get("appId"));
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        CollectionReference liveApps = db.collection("liveapps");
        DocumentReference app = null;
        for (String field : new String[] {"packageName", "package"}) {
            List<DocumentSnapshot> found = done(liveApps.whereEqualTo(field, packageName).limit(1).get()).getDocuments();
            if (!found.isEmpty()) {
                app = liveApps.document(found.get(0).getId());
                break;
            }
        }
        if (app == null) {
            app = appId.isEmpty() ? liveApps.document() : liveApps.document(appId);
            Map<String, Object> fields = new HashMap<>();
            fields.put("packageName", packageName);
            fields.put("appName", text(data.get("appName")));
            done(app.set(fields, SetOptions.merge()));
        }
        DocumentReference userDoc = db.collection("users").document(user.getUid());
        Object installed = done(userDoc.get()).get("preferences.installedApps");
        List<Object> apps = installed instanceof List ? new ArrayList<>((List<?>) installed) : new ArrayList<>();
        if (!apps.contains(app.getId())) apps.add(app.getId());
        done(userDoc.set(Collections.singletonMap("preferences", Collections.singletonMap("installedApps", apps)), SetOptions.merge()));
        Map<String, Object> answer = new HashMap<>();
        answer.put("appId", app.getId());
        answer.put("linkedToUser", true);
        return answer;
    }

    private static String text(Object value) { return value == null ? "" : value.toString().trim(); }

    private static <T> T done(Task<T> task) throws FirebaseFunctionsException {
        if (!task.isSuccessful()) throw new FirebaseFunctionsException("INTERNAL", FirebaseFunctionsException.Code.INTERNAL, task.getException());
        return task.getResult();
    }
}
