package com.ellevik

import com.ellevik.app.sdk.LiveAppSocketRelay
import com.ellevik.app.sdk.TmpCollabFirestoreRelay
import com.ellevik.data.sdk.AllowedSenders
import com.ellevik.network.SocketManagerEntryPoint
import dagger.hilt.android.EntryPointAccessors
import javax.inject.Inject

/**
 * The Hilt application: its base builds the singleton component and injects the relay field in
 * onCreate. The socket relay is started here, over the singleton SocketManager, so socket game
 * updates reach their LiveApps from launch on; the LiveApp whitelist is warmed here too.
 */
class EllevikApplication : Hilt_EllevikApplication() {
    @Inject
    lateinit var tmpCollabFirestoreRelay: TmpCollabFirestoreRelay

    private lateinit var liveAppSocketRelay: LiveAppSocketRelay

    override fun onCreate() {
        super.onCreate()
        val socketManager = EntryPointAccessors
            .fromApplication(this, SocketManagerEntryPoint::class.java)
            .socketManager()
        liveAppSocketRelay = LiveAppSocketRelay(this, socketManager)
        AllowedSenders.warmCache(this)
    }
}
