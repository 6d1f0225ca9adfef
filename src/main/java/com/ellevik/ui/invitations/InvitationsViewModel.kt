package com.ellevik.ui.invitations

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.ellevik.config.AppConfig
import com.ellevik.data.model.Invitation
import com.ellevik.data.model.InvitationStatus
import com.ellevik.domain.repository.UserRepository
import com.ellevik.network.SocketManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class InvitationsViewModel @Inject constructor(
    private val userRepository: UserRepository,
    private val socketManager: SocketManager,
    private val auth: FirebaseAuth
) : ViewModel() {

    private val _currentInvitation = MutableStateFlow<Invitation?>(null)
    val currentInvitation: StateFlow<Invitation?> = _currentInvitation.asStateFlow()

    private val _actions = MutableStateFlow<InvitationAction?>(null)
    val actions: StateFlow<InvitationAction?> = _actions.asStateFlow()

    init {
        viewModelScope.launch {
            userRepository.observeIncomingInvitations().collect { invitations ->
                val now = System.currentTimeMillis()
                // The newest pending invitation that has not expired yet is shown.
                _currentInvitation.value = invitations
                    .filter { it.status == InvitationStatus.PENDING.value && !it.isExpired(now) }
                    .maxByOrNull { it.createdAt }
            }
        }
    }

    fun acceptInvitation(invitation: Invitation) {
        viewModelScope.launch {
            userRepository.updateInvitationStatus(invitation.invitationId, InvitationStatus.ACCEPTED.value)
            socketManager.connect(AppConfig.socketUrl)
            socketManager.joinSession(invitation.sessionId, auth.currentUser?.uid)
            _actions.value = InvitationAction.Launch(invitation)
        }
    }

    fun declineInvitation(invitation: Invitation) {
        updateStatus(invitation, InvitationStatus.REJECTED)
    }

    fun expireInvitation(invitation: Invitation) {
        updateStatus(invitation, InvitationStatus.EXPIRED)
    }

    fun clearAction() {
        _actions.value = null
    }

    private fun updateStatus(invitation: Invitation, status: InvitationStatus) {
        viewModelScope.launch {
            userRepository.updateInvitationStatus(invitation.invitationId, status.value)
        }
    }
}
