/*
 * Lets code outside Hilt injection fetch the singleton SocketManager from the application
 * component.
 */
package com.ellevik.network

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface SocketManagerEntryPoint {
    fun socketManager(): SocketManager
}
