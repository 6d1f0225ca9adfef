/*
 * One chat message by senderId, with defaults for every field.
 */
package com.ellevik.data.model

data class Chat(
    val id: String = "",
    val senderId: String = "",
    val message: String = "",
    val timestamp: Long = 0L,
)
