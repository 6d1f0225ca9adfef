package com.ellevik.data.model

/**
 * App-invitation request from one user to another, with the session it opens.
 */
data class Invitation(
    val invitationId: String = "",
    val senderId: String = "",
    val senderName: String = "",
    val receiverId: String = "",
    val receiverName: String = "",
    val appId: String = "",
    val appPackage: String = "",
    val appName: String = "",
    val sessionId: String = "",
    val sessionToken: String = "",
    val status: String = InvitationStatus.PENDING.value,
    val createdAt: Long = 0L,
    val expiresAt: Long = 0L,
) {
    /**
     * An expiresAt of zero or less never expires; with expiresAt 1000, now 1000 already counts as
     * expired.
     */
    fun isExpired(now: Long): Boolean = expiresAt > 0 && now >= expiresAt
}
