/*
 * Keeps sign-in state as a StateFlow for the UI. It starts Unauthenticated, or Authenticated when
 * the repository already has a current user. signIn and signUp set Loading at once, then run the
 * repository call in viewModelScope and replace the state with Authenticated or Error built from
 * the returned Result. signUp also stores a profile before publishing Authenticated. signOut
 * switches to Unauthenticated only after the repository call returns.
 */
package com.ellevik.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ellevik.domain.repository.AuthRepository
import com.ellevik.domain.repository.UserRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val userRepository: UserRepository,
) : ViewModel() {
    private val _state = MutableStateFlow<AuthState>(AuthState.Unauthenticated)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    init {
        // Restore an already signed-in user, if any
        authRepository.currentUser?.let { user ->
            _state.value = AuthState.Authenticated(user)
        }
    }

    fun signIn(email: String, password: String) {
        // This is set before the coroutine starts, so observers see Loading immediately rather
        // than after the suspend call.
        _state.value = AuthState.Loading
        viewModelScope.launch {
            val result = authRepository.signInWithEmail(email, password)
            // A failure whose exception has a null message becomes Error with an empty string.
            _state.value = result.fold(
                onSuccess = { AuthState.Authenticated(it.user) },
                onFailure = { AuthState.Error(it.message ?: "") },
            )
        }
    }

    fun signUp(email: String, password: String) {
        _state.value = AuthState.Loading
        viewModelScope.launch {
            // On success, the profile is saved and awaited before the state turns Authenticated,
            // so observers see Authenticated only after the save call returns.
            authRepository.signUp(email, password, null)
                .fold(
                    onSuccess = { session ->
                        // Create the user's profile
                        val user = session.user.toUserProfile()
                        userRepository.saveUserProfile(user)
                        _state.value = AuthState.Authenticated(session.user)
                    },
                    onFailure = { error ->
                        _state.value = AuthState.Error(error.message ?: "")
                    },
                )
        }
    }

    fun signOut() {
        viewModelScope.launch {
            authRepository.signOut()
            // This is set after the repository call returns, so the previous state stays visible
            // while sign-out runs.
            _state.value = AuthState.Unauthenticated
        }
    }
}
