/*
 * Keeps the signed-in user's profile screen state in read-only flows that are fed by repository
 * streams, and writes bio and avatar edits back through the repository. Construction starts the
 * profile and invitation collectors in viewModelScope, so they run until the view model is
 * cleared. Edits copy the latest collected profile, or a new User when none has arrived, and save
 * it. They never set _profile themselves, which changes only when the observed stream emits.
 * Avatar edits upload the image first and report progress through isUploading.
 */
package com.ellevik.ui.profile

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.ellevik.data.model.Invitation
import com.ellevik.data.model.User
import com.ellevik.data.storage.ImageUploader
import com.ellevik.domain.repository.UserRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.launch

@HiltViewModel
class ProfileViewModel @Inject constructor(
    private val auth: FirebaseAuth,
    private val userRepository: UserRepository,
    private val imageUploader: ImageUploader
) : ViewModel() {

    private val _profile = MutableStateFlow<User?>(null)
    val profile: StateFlow<User?> = _profile.asStateFlow()

    private val _isUploading = MutableStateFlow(false)
    val isUploading: StateFlow<Boolean> = _isUploading.asStateFlow()

    private val _incomingInvites = MutableStateFlow<List<Invitation>>(emptyList())
    val incomingInvites: StateFlow<List<Invitation>> = _incomingInvites.asStateFlow()

    private val _outgoingInvites = MutableStateFlow<List<Invitation>>(emptyList())
    val outgoingInvites: StateFlow<List<Invitation>> = _outgoingInvites.asStateFlow()

    init {
        observeProfile()
        observeInvitations()
    }

    private fun observeProfile() {
        // With no signed-in user at construction, the collector is never started and profile stays
        // null.
        val userId = auth.currentUser?.uid ?: return
        viewModelScope.launch {
            userRepository.observeUserProfile(userId)
                // Retry on every failure, waiting one more second per attempt
                .retryWhen { _, attempt ->
                    delay(1000L * (attempt + 1))
                    // Returning true retries without limit; attempt is zero-based, so the third
                    // failure (attempt 2) waits 3 seconds before resubscribing.
                    true
                }
                .collect { user ->
                    _profile.value = user
                }
        }
    }

    fun updateBio(bio: String) {
        val userId = auth.currentUser?.uid ?: return
        viewModelScope.launch {
            // Before the first emission, a User holding only the uid is saved, so its other fields
            // take the model's defaults.
            val currentUser = _profile.value ?: User(uid = userId)
            val currentProfile = _profile.value?.profile ?: User.Profile()
            userRepository.saveUserProfile(
                currentUser.copy(
                    updatedAt = System.currentTimeMillis(),
                    profile = currentProfile.copy(bio = bio)
                )
            )
        }
    }

    fun updateAvatar(uri: Uri) {
        val userId = auth.currentUser?.uid ?: return
        viewModelScope.launch {
            // The flag is set before the upload and cleared afterwards whether the result is
            // success or failure; a failed upload saves nothing.
            _isUploading.value = true
            val result = imageUploader.uploadAvatar(userId, uri)
            if (result.isSuccess) {
                val url = result.getOrThrow()
                val currentUser = _profile.value ?: User(uid = userId)
                val currentProfile = _profile.value?.profile ?: User.Profile()
                // The URL goes into both avatar fields (photoURL and profile.avatarUrl) so the
                // top-level and nested copies agree.
                userRepository.saveUserProfile(
                    currentUser.copy(
                        photoURL = url,
                        updatedAt = System.currentTimeMillis(),
                        profile = currentProfile.copy(avatarUrl = url)
                    )
                )
            }
            _isUploading.value = false
        }
    }

    fun cancelInvitation(invitationId: String) {
        viewModelScope.launch {
            userRepository.cancelInvitation(invitationId)
        }
    }

    private fun observeInvitations() {
        // Each stream gets its own coroutine because collect suspends until its flow completes, so
        // a second collect in the same coroutine would not start while the first is running.
        // Unlike the profile, invitations are observed without checking for a signed-in user.
        viewModelScope.launch {
            userRepository.observeIncomingInvitations().collect {
                _incomingInvites.value = it
            }
        }
        viewModelScope.launch {
            userRepository.observeOutgoingInvitations().collect {
                _outgoingInvites.value = it
            }
        }
    }
}
