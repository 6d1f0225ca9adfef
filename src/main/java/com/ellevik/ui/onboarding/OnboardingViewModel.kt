package com.ellevik.ui.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ellevik.data.preferences.UserPreferencesRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Lit si l'utilisateur a déjà vu l'onboarding et permet de le marquer comme vu.
 *
 * [hasSeen] vaut `null` tant que la préférence n'a pas encore été lue.
 */
@HiltViewModel
class OnboardingViewModel @Inject constructor(
    private val preferencesRepository: UserPreferencesRepository,
) : ViewModel() {

    private val _hasSeen = MutableStateFlow<Boolean?>(null)
    val hasSeen: StateFlow<Boolean?> = _hasSeen.asStateFlow()

    init {
        viewModelScope.launch {
            // Collects for the ViewModel's lifetime, so values later written by
            // setHasSeenOnboarding also reach hasSeen.
            preferencesRepository.hasSeenOnboarding.collect { seen ->
                _hasSeen.value = seen
            }
        }
    }

    fun setHasSeenOnboarding(value: Boolean) {
        // Returns before the write finishes; clearing the ViewModel cancels a write still in
        // progress.
        viewModelScope.launch {
            preferencesRepository.setHasSeenOnboarding(value)
        }
    }
}
