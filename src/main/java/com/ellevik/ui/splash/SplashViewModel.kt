/*
 * Reports whether FirebaseAuth currently has a signed-in user, checked fresh on every isLoggedIn
 * call with nothing cached.
 */
package com.ellevik.ui.splash

import androidx.lifecycle.ViewModel
import com.google.firebase.auth.FirebaseAuth
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class SplashViewModel @Inject constructor(
    private val auth: FirebaseAuth
) : ViewModel() {

    fun isLoggedIn(): Boolean = auth.currentUser != null
}
