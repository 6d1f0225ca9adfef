/*
 * Relays typed live-app events between the users of one collaboration session through Firestore
 * documents. attachSession marks the local user as an active member and opens a snapshot listener
 * on the session's events subcollection. publish attaches first, then adds an event document and
 * refreshes presence. detach removes the listener and marks the member inactive. The session id,
 * user id, remembered package, listener handle and a set of already-handled event ids are shared
 * across these calls, and the id set is emptied whenever the session or user changes.
 */
package com.ellevik.app.sdk

import android.content.Context
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton

/**
 * TEMP collab relay over **Firestore**.
 *
 * ## How it works
 *
 * 1. On join, this client upserts `_tmp_collab_relay/{sid}/members/{uid}`.
 * 2. When any session user publishes an LP event, a doc is added to
 *    `_tmp_collab_relay/{sid}/events/{auto-id}` with the full canonical
 *    typed body (`type`, `payload`, `targetPackage`, `fromUserId`, …).
 * 3. All clients on that session listen to `events` (except their own `fromUserId`)
 *    and forward to [LiveAppDataRelay.sendToLiveApp].
 *
 * **Toggle:** set [ENABLED] = false to disable.
 */
@Singleton
class TmpCollabFirestoreRelay @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    companion object {
        private const val TAG = "ELLEVIK_COLLAB"

        /** TEMP: flip to false to disable Firestore relay. */
        const val ENABLED = true

        /** Root collection. */
        const val COLLECTION = "_tmp_collab_relay"

        /**
         * Window of earlier events replayed on attach: attaching at 1,000,000 ms queries
         * createdAtMs > 880,000, so events from the last two minutes of client-clock time are
         * delivered.
         */
        private const val EVENT_LOOKBACK_MS = 120_000L
    }

    private val db = FirebaseFirestore.getInstance()
    /**
     * Concurrent set whose add returns false for a repeat, so an event document that shows up
     * again in a later snapshot is not handled twice.
     */
    private val seenEventIds = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    private var currentSessionId: String? = null
    private var localUserId: String? = null
    /**
     * Keeps the last non-blank package across detach; it is the fallback target for incoming
     * events that carry no targetPackage.
     */
    private var liveAppPackage: String? = null
    private var eventsListener: ListenerRegistration? = null

    fun attachSession(sessionId: String, userId: String?, liveAppPackage: String? = null) {
        if (!ENABLED || sessionId.isBlank()) return
        // An explicit non-blank id wins, otherwise the signed-in Firebase user; with neither,
        // nothing is attached.
        val uid = userId?.takeIf { it.isNotBlank() }
            ?: FirebaseAuth.getInstance().currentUser?.uid
            ?: return

        if (liveAppPackage != null && liveAppPackage.isNotBlank()) {
            this.liveAppPackage = liveAppPackage
        }

        // Same session, same user and a live listener means only presence is refreshed, so no
        // second listener is opened and the lookback window is not replayed.
        if (currentSessionId == sessionId && localUserId == uid && eventsListener != null) {
            upsertMember(sessionId, uid, this.liveAppPackage)
            return
        }

        // Any change of session or user first closes the old listener and marks the old member
        // inactive.
        detach()
        currentSessionId = sessionId
        localUserId = uid
        seenEventIds.clear()

        upsertMember(sessionId, uid, this.liveAppPackage)
        startEventsListener(sessionId, uid)
        Log.i(TAG, "tmp_fs attach sid=$sessionId uid=$uid pkg=${this.liveAppPackage}")
    }

    fun publish(
        sessionId: String,
        type: String,
        targetPackage: String,
        fromApp: String,
        userId: String?,
        bodyJson: String,
    ) {
        if (!ENABLED || sessionId.isBlank()) return
        // A missing user becomes "" rather than returning, so the event is still written;
        // attachSession then finds no user and starts no listener.
        val uid = userId?.takeIf { it.isNotBlank() }
            ?: FirebaseAuth.getInstance().currentUser?.uid
            ?: ""
        // The package remembered for presence and fallback delivery is the target package, or the
        // sending app when the target is blank.
        attachSession(sessionId, uid, liveAppPackage = targetPackage.ifBlank { fromApp })

        // Both a server timestamp and the client's own millisecond clock are stored; the listener
        // filters and orders on createdAtMs only.
        val doc = hashMapOf<String, Any>(
            "type" to type,
            "sessionId" to sessionId,
            "targetPackage" to targetPackage,
            "fromApp" to fromApp,
            "fromUserId" to uid,
            "payload" to bodyJson,
            "createdAt" to FieldValue.serverTimestamp(),
            "createdAtMs" to System.currentTimeMillis(),
        )
        db.collection(COLLECTION).document(sessionId)
            .collection("events")
            .add(doc)
            .addOnSuccessListener { ref ->
                Log.i(TAG, "tmp_fs publish ok type=$type sid=$sessionId id=${ref.id}")
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "tmp_fs publish failed type=$type sid=$sessionId: ${e.message}", e)
            }

        // Refresh presence for this member
        if (uid.isNotBlank()) {
            upsertMember(sessionId, uid, targetPackage.ifBlank { fromApp })
        }
    }

    fun detach() {
        eventsListener?.remove()
        eventsListener = null
        val sid = currentSessionId
        val uid = localUserId
        if (sid != null && uid != null) {
            // A merge write keeps stored fields such as liveAppPackage and lastSeen while
            // recording the departure.
            db.collection(COLLECTION).document(sid)
                .collection("members")
                .document(uid)
                .set(
                    mapOf(
                        "userId" to uid,
                        "active" to false,
                        "leftAt" to FieldValue.serverTimestamp(),
                    ),
                    SetOptions.merge(),
                )
        }
        currentSessionId = null
        localUserId = null
        // With the ids forgotten, attaching to the same session again re-delivers events still
        // inside the lookback window.
        seenEventIds.clear()
    }

    private fun upsertMember(sessionId: String, userId: String, packageName: String?) {
        val data = hashMapOf<String, Any>(
            "userId" to userId,
            "active" to true,
            "lastSeen" to FieldValue.serverTimestamp(),
            "lastSeenMs" to System.currentTimeMillis(),
        )
        // The package is written only when known, so the merge keeps any package stored earlier.
        if (!packageName.isNullOrBlank()) {
            data["liveAppPackage"] = packageName
        }
        db.collection(COLLECTION).document(sessionId)
            .collection("members")
            .document(userId)
            .set(data, SetOptions.merge())
            .addOnFailureListener { e ->
                Log.w(TAG, "tmp_fs member upsert failed: ${e.message}")
            }
    }

    private fun startEventsListener(sessionId: String, localUid: String) {
        // The cutoff is fixed when the listener starts and is not moved forward afterwards.
        val sinceMs = System.currentTimeMillis() - EVENT_LOOKBACK_MS
        eventsListener = db.collection(COLLECTION).document(sessionId)
            .collection("events")
            .whereGreaterThan("createdAtMs", sinceMs)
            .orderBy("createdAtMs", Query.Direction.ASCENDING)
            .addSnapshotListener { snap, error ->
                if (error != null) {
                    Log.e(TAG, "tmp_fs listen error sid=$sessionId: ${error.message}", error)
                    return@addSnapshotListener
                }
                snap ?: return@addSnapshotListener
                // The first snapshot reports every matching document as a change; later snapshots
                // report only documents that changed.
                for (change in snap.documentChanges) {
                    val doc = change.document
                    // The id is recorded before the filters below, so the local user's own events
                    // and rejected events are not examined again.
                    if (!seenEventIds.add(doc.id)) continue

                    val data = doc.data
                    val fromUserId = data["fromUserId"]?.toString().orEmpty()
                    // Events with a blank sender are still delivered; only those matching the
                    // local id are skipped.
                    if (fromUserId.isNotBlank() && fromUserId == localUid) continue

                    val type = data["type"]?.toString().orEmpty()
                    if (type.isBlank()) continue

                    val targetPackage = data["targetPackage"]?.toString()?.takeIf { it.isNotBlank() }
                        ?: liveAppPackage
                    if (targetPackage.isNullOrBlank()) {
                        Log.w(TAG, "tmp_fs event ${doc.id} ignored — no targetPackage")
                        continue
                    }

                    // A payload that is missing or not a string is delivered as an empty JSON
                    // object.
                    val bodyJson = data["payload"] as? String ?: "{}"
                    val fromApp = data["fromApp"]?.toString().orEmpty().ifBlank { "ellevik" }

                    Log.i(
                        TAG,
                        "tmp_fs deliver type=$type sid=$sessionId from=$fromUserId target=$targetPackage",
                    )
                    LiveAppDataRelay.sendToLiveApp(context, targetPackage, type, bodyJson, fromApp)
                }
            }
    }
}
