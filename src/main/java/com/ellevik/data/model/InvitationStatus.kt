/*
 * Maps the raw status strings stored on invitations to enum states.
 */
package com.ellevik.data.model

/** Invitation lifecycle states. */
enum class InvitationStatus(val value: String) {
    PENDING("pending"),
    ACCEPTED("accepted"),
    REJECTED("rejected"),
    EXPIRED("expired");

    companion object {
        /**
         * Unknown or null raw values fall back to PENDING.
         */
        fun fromRaw(value: String?): InvitationStatus =
            values().firstOrNull { it.value == value } ?: PENDING
    }
}
