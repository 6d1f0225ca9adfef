package com.ellevik.ui.invitations

import com.ellevik.data.model.Invitation

/**
 * One-shot request from InvitationsViewModel to the overlay; cleared with clearAction().
 */
sealed class InvitationAction {
    data class Launch(val invitation: Invitation) : InvitationAction()
}
