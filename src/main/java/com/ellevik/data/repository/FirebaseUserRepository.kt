/*
 * Reads and writes user profiles, invitations and session logs in Firestore for the signed-in
 * user. Each suspend method wraps its Firestore work in try/catch and returns a Result, so any
 * thrown error becomes a failure instead of reaching the caller. The observe methods turn snapshot
 * listeners into callbackFlows that remove their listener when the collector stops. Several
 * methods read the current uid from FirebaseAuth and fail, or return an empty closed flow, when
 * nobody is signed in. Dotted keys such as "profile.metadata.isOnline" address nested fields, so
 * updates change only those fields and keep their siblings.
 */
package com.ellevik.data.repository

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.ellevik.data.model.Invitation
import com.ellevik.data.model.InvitationStatus
import com.ellevik.data.model.User
import com.ellevik.data.sdk.SdkMessageParser
import com.ellevik.data.util.awaitResult
import com.ellevik.domain.model.SdkMessage
import com.ellevik.domain.repository.UserRepository
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Firestore implementation of [UserRepository].
 *
 * Firestore schema:
 *   - User profiles: users/{uid}
 *   - Invitations: invitations/{invitationId}
 *   - Session logs: sessions/{sessionId}/logs/{logId}
 */
class FirebaseUserRepository @Inject constructor(
    private val firestore: FirebaseFirestore,
    private val auth: FirebaseAuth
) : UserRepository {

    /**
     * Shared references to the users and invitations collections, reused by every method that
     * touches those paths.
     */
    private val collection = firestore.collection("users")
    private val invitations = firestore.collection("invitations")

    override suspend fun saveUserProfile(user: User): Result<Unit> {
        return try {
            // Merged, so fields that are not part of User (hasAcceptedTerms) are kept.
            collection.document(user.uid).set(user, SetOptions.merge()).awaitResult()
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * A missing document gives success(null) because toObject returns null for it, while a read
     * error gives a failure, so callers can tell "no profile" from "could not load".
     */
    override suspend fun getUserProfile(uid: String): Result<User?> {
        return try {
            val snapshot = collection.document(uid).get().awaitResult()
            val user = snapshot.toObject(User::class.java)
            Result.success(user)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * Emits the mapped profile, or null when the document is absent, on every snapshot, and ends
     * the flow with the listener's error.
     */
    override fun observeUserProfile(uid: String): Flow<User?> = callbackFlow {
        val registration = collection.document(uid).addSnapshotListener { snapshot, error ->
            if (error != null) {
                close(error)
                return@addSnapshotListener
            }
            val user = snapshot?.toObject(User::class.java)
            // The listener callback cannot suspend, so trySend is used and its result is ignored.
            trySend(user)
        }
        awaitClose { registration.remove() }
    }

    /**
     * update() fails when the user document does not exist, so this needs a saved profile first;
     * the two timestamps are read separately and may differ slightly.
     */
    override suspend fun updateOnlineStatus(uid: String, isOnline: Boolean): Result<Unit> {
        return try {
            collection.document(uid).update(
                mapOf(
                    "profile.metadata.isOnline" to isOnline,
                    "profile.metadata.lastActiveAt" to System.currentTimeMillis(),
                    "updatedAt" to System.currentTimeMillis()
                )
            ).awaitResult()
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * Each call appends a new auto-ID document under sessions/{sessionId}/logs, so sending the
     * same message twice stores two entries. The path uses the sessionId argument, while the
     * stored field comes from the message.
     */
    override suspend fun saveSessionLog(sessionId: String, message: SdkMessage): Result<Unit> {
        return try {
            val logEntry = mapOf(
                "sessionId" to message.sessionId,
                "appId" to message.appId,
                "type" to message.type,
                "payload" to SdkMessageParser.toPayloadMap(message.payload),
                "timestamp" to message.timestamp,
                "messageId" to message.resolvedMessageId()
            )
            firestore.collection("sessions")
                .document(sessionId)
                .collection("logs")
                .add(logEntry)
                .awaitResult()
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * Checks run in order and each throws into the catch: a blank app, no signed-in user, inviting
     * oneself, then a target who is not online. Only then are the sender and app documents read
     * and the invitation written.
     */
    override suspend fun sendInvitation(targetUserId: String, appId: String): Result<Invitation> {
        return try {
            if (appId.isBlank()) throw IllegalArgumentException("Missing app")
            val senderId = auth.currentUser?.uid ?: error("Missing user")
            if (senderId == targetUserId) throw IllegalArgumentException("Invalid target")
            val targetSnapshot = collection.document(targetUserId).get().awaitResult()
            // A missing or null flag compares unequal to true, so such a user counts as offline.
            val isOnline = targetSnapshot.getBoolean("profile.metadata.isOnline") == true
            if (!isOnline) error("User offline")
            // The name falls back from displayName to profile.username and then to a fixed label;
            // the sender's name below uses the same chain.
            val receiverName = targetSnapshot.getString("displayName")
                ?: targetSnapshot.getString("profile.username")
                ?: "Ellevik"
            val senderSnapshot = collection.document(senderId).get().awaitResult()
            val senderName = senderSnapshot.getString("displayName")
                ?: senderSnapshot.getString("profile.username")
                ?: "Ellevik"
            val appSnapshot = firestore.collection("liveapps").document(appId).get().awaitResult()
            // A missing app document leaves the name and package as empty strings instead of
            // failing.
            val appName = appSnapshot.getString("name").orEmpty()
            val appPackage = appSnapshot.getString("packageName").orEmpty()
            // document() creates the ID on the client, so invitationId can be stored inside the
            // invitation before it is written.
            val docRef = invitations.document()
            val sessionId = UUID.randomUUID().toString()
            val sessionToken = UUID.randomUUID().toString()
            // The expiry is 300,000 ms after creation, which is five minutes; for example, now =
            // 1,000,000 gives expiresAt = 1,300,000.
            val now = System.currentTimeMillis()
            val invitation = Invitation(
                invitationId = docRef.id,
                senderId = senderId,
                senderName = senderName,
                receiverId = targetUserId,
                receiverName = receiverName,
                appId = appId,
                appPackage = appPackage,
                appName = appName,
                sessionId = sessionId,
                sessionToken = sessionToken,
                status = InvitationStatus.PENDING.value,
                createdAt = now,
                expiresAt = now + 300_000L
            )
            docRef.set(invitation).awaitResult()
            Result.success(invitation)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * Any status string is written as given. A blank id is rejected before a document path is
     * built, and update() fails if the invitation does not exist.
     */
    override suspend fun updateInvitationStatus(invitationId: String, status: String): Result<Unit> {
        return try {
            if (invitationId.isBlank()) throw IllegalArgumentException("Missing invitation")
            invitations
                .document(invitationId)
                .update(
                    mapOf(
                        "status" to status,
                        "updatedAt" to System.currentTimeMillis()
                    )
                ).awaitResult()
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * Cancelling is stored as the REJECTED status, so readers cannot tell it apart from a refusal
     * by the receiver.
     */
    override suspend fun cancelInvitation(invitationId: String): Result<Unit> {
        return updateInvitationStatus(invitationId, InvitationStatus.REJECTED.value)
    }

    /**
     * The uid is read once, when the flow is created. With no user, the returned flow completes at
     * once without emitting.
     */
    override fun observeIncomingInvitations(): Flow<List<Invitation>> = run {
        val uid = auth.currentUser?.uid
            ?: return callbackFlow { close() }
        callbackFlow {
            val registration = invitations
                .whereEqualTo("receiverId", uid)
                .orderBy("createdAt", Query.Direction.DESCENDING)
                .limit(50)
                .addSnapshotListener(MetadataChanges.INCLUDE) { snap, err ->
                    if (err != null) { close(err); return@addSnapshotListener }
                    val list = snap?.toObjects(Invitation::class.java) ?: emptyList()
                    trySend(list)
                }
            awaitClose { registration.remove() }
        }
    }

    /**
     * Mirrors observeIncomingInvitations but matches on senderId, with the same single uid read
     * and the same 50-item, newest-first window.
     */
    override fun observeOutgoingInvitations(): Flow<List<Invitation>> = run {
        val uid = auth.currentUser?.uid
            ?: return callbackFlow { close() }
        callbackFlow {
            val registration = invitations
                .whereEqualTo("senderId", uid)
                .orderBy("createdAt", Query.Direction.DESCENDING)
                .limit(50)
                .addSnapshotListener(MetadataChanges.INCLUDE) { snap, err ->
                    if (err != null) { close(err); return@addSnapshotListener }
                    val list = snap?.toObjects(Invitation::class.java) ?: emptyList()
                    trySend(list)
                }
            awaitClose { registration.remove() }
        }
    }

    /**
     * Needs a signed-in user and an existing user document, because update() does not create one.
     */
    override suspend fun updateFcmToken(token: String): Result<Unit> {
        return try {
            val uid = auth.currentUser?.uid ?: error("Missing user")
            collection.document(uid).update(
                mapOf(
                    "preferences.metadata.fcmToken" to token,
                    "preferences.metadata.fcmTokenUpdatedAt" to System.currentTimeMillis(),
                    "updatedAt" to System.currentTimeMillis()
                )
            ).awaitResult()
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * The read and write happen in one transaction, so concurrent calls do not lose increments.
     * Firestore may run the lambda more than once, so it only computes and updates.
     */
    override suspend fun incrementSessionStats(appId: String, sessionHours: Long): Result<Unit> {
        return try {
            val uid = auth.currentUser?.uid ?: error("Missing user")
            val userRef = collection.document(uid)
            firestore.runTransaction { transaction ->
                val snapshot = transaction.get(userRef)
                // Stored counts are read as Number and converted, and a missing or non-numeric
                // field counts as zero.
                val currentSessions = (snapshot.get("profile.metadata.totalSessions") as? Number)?.toInt() ?: 0
                val currentHours = (snapshot.get("profile.metadata.collaborationHours") as? Number)?.toLong() ?: 0L
                // topApps: move appId to front, keep max 5
                val currentTopApps = snapshot.get("profile.metadata.topApps") as? List<*> ?: emptyList<Any>()
                val topAppsStr = currentTopApps.filterIsInstance<String>()
                // Moves appId to the front and keeps five entries: [b, a, c, d, e] with a gives
                // [a, b, c, d, e], and with f gives [f, b, a, c, d].
                val newTopApps = (listOf(appId) + topAppsStr.filter { it != appId }).take(5)
                transaction.update(userRef, mapOf(
                    "profile.metadata.totalSessions" to currentSessions + 1,
                    "profile.metadata.collaborationHours" to currentHours + sessionHours,
                    "profile.metadata.topApps" to newTopApps,
                    "updatedAt" to System.currentTimeMillis()
                ))
            }.awaitResult()
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
}
