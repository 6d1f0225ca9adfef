/*
 * The three invite states that PartnerUi holds for each listed user.
 */
package com.ellevik.ui.search

enum class InviteState {
    AVAILABLE,
    SENDING,
    PENDING
}
