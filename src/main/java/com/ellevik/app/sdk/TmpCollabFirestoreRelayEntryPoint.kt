package com.ellevik.app.sdk

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Hilt entry point for reaching the [TmpCollabFirestoreRelay] singleton.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface TmpCollabFirestoreRelayEntryPoint {
    fun tmpCollabFirestoreRelay(): TmpCollabFirestoreRelay
}
