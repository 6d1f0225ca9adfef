/*
 * Pairs a LiveApp with its InstallState in one immutable value.
 */
package com.ellevik.data.model

import com.ellevik.utils.InstallState

data class LiveAppState(
    val app: LiveApp,
    val installState: InstallState
)
