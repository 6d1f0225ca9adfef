/*
 * Holds one session snapshot: its participants, its chat messages and the last SDK message, each
 * empty or null by default.
 */
package com.ellevik.data.model

import com.ellevik.domain.model.SdkMessage

data class SessionState(
    val participants: List<User> = emptyList(),
    val messages: List<Chat> = emptyList(),
    val lastAction: SdkMessage? = null
)
