/*
 * Wraps a User with its common apps, a nullable primary app id and an InviteState.
 */
package com.ellevik.ui.search

import com.ellevik.data.model.User

data class PartnerUi(
    val user: User,
    val commonApps: List<String>,
    val primaryAppId: String?,
    val inviteState: InviteState
)
