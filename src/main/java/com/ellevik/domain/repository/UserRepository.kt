/*
 * Declares user data operations in three groups: profiles and presence, invitations between users,
 * and session logs with per-app statistics. One-shot calls suspend and return Result, while the
 * observe functions return Flows that a caller collects.
 */
package com.ellevik.domain.repository

import com.ellevik.data.model.Invitation
import com.ellevik.data.model.User
import com.ellevik.domain.model.SdkMessage
import kotlinx.coroutines.flow.Flow

interface UserRepository {
    suspend fun getUserProfile(uid: String): Result<User?>
    suspend fun saveUserProfile(user: User): Result<Unit>
    fun observeUserProfile(uid: String): Flow<User?>
    suspend fun updateOnlineStatus(uid: String, isOnline: Boolean): Result<Unit>
    /**
     * Takes only the token, with no uid as updateOnlineStatus has.
     */
    suspend fun updateFcmToken(token: String): Result<Unit>

    suspend fun sendInvitation(targetUserId: String, appId: String): Result<Invitation>
    fun observeOutgoingInvitations(): Flow<List<Invitation>>
    fun observeIncomingInvitations(): Flow<List<Invitation>>
    /**
     * The status is a plain String rather than an enum.
     */
    suspend fun updateInvitationStatus(invitationId: String, status: String): Result<Unit>
    suspend fun cancelInvitation(invitationId: String): Result<Unit>

    suspend fun saveSessionLog(sessionId: String, message: SdkMessage): Result<Unit>
    suspend fun incrementSessionStats(appId: String, sessionHours: Long): Result<Unit>
}
