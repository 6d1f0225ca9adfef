/*
 * Holds the state for one realtime session screen. Two collectors start at construction: socket
 * chat maps become Chat entries appended to the message list, and game-update maps become an
 * SdkMessage stored as the last action. connectToSession first checks the active flag on a
 * Firestore sessions document. Only then does it connect, join and record the session id, which
 * later fills in missing sessionIds in updates. leaveSession reverses this and resets the state to
 * a fresh SessionState.
 */
package com.ellevik.ui.session

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import com.ellevik.data.model.Chat
import com.ellevik.data.model.SessionState
import com.ellevik.data.util.awaitResult
import com.ellevik.domain.model.SdkMessage
import com.ellevik.network.SocketManager
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SessionViewModel @Inject constructor(
    private val firestore: FirebaseFirestore,
    private val socketManager: SocketManager
) : ViewModel() {

    private val _sessionState = MutableStateFlow(SessionState())
    val sessionState: StateFlow<SessionState> = _sessionState.asStateFlow()
    val connectionState: StateFlow<Boolean> = socketManager.connectionState
    private val gson = Gson()
    /**
     * Set only after Firestore confirms the session is active; read by leaveSession and as the
     * fallback sessionId in toSdkMessage.
     */
    private var activeSessionId: String? = null

    init {
        viewModelScope.launch {
            socketManager.onMessageReceived.collect { message ->
                val chat = message.toChat()
                // update retries its lambda against the latest value, so a concurrent lastAction
                // change from the other collector is not overwritten.
                _sessionState.update { state ->
                    state.copy(messages = state.messages + chat)
                }
            }
        }

        viewModelScope.launch {
            socketManager.onGameUpdate.collect { payload ->
                val sdkMessage = payload.toSdkMessage()
                _sessionState.update { state ->
                    state.copy(lastAction = sdkMessage)
                }
            }
        }
    }

    fun connectToSession(sessionId: String, socketUrl: String) {
        viewModelScope.launch {
            // A failed lookup counts as an inactive session
            val isActive = runCatching { isSessionActive(sessionId) }.getOrDefault(false)
            // A missing document, an inactive flag or a failed lookup leaves the socket untouched
            // and activeSessionId unchanged.
            if (!isActive) return@launch
            activeSessionId = sessionId
            socketManager.connect(socketUrl)
            socketManager.joinSession(sessionId)
        }
    }

    fun leaveSession() {
        // The leave is sent only if a session was joined, but disconnect and the state reset run
        // either way.
        activeSessionId?.let { socketManager.leaveSession(it) }
        socketManager.disconnect()
        activeSessionId = null
        _sessionState.value = SessionState()
    }

    private suspend fun isSessionActive(sessionId: String): Boolean {
        return firestore.collection("sessions")
            .document(sessionId)
            .get()
            .awaitResult()
            .getBoolean("active") == true
    }

    override fun onCleared() {
        socketManager.disconnect()
        super.onCleared()
    }

    private fun Map<String, Any?>.toChat(): Chat {
        // Tries senderId, then userId, then an empty string; any non-null value is stringified, so
        // 42 becomes "42".
        val sender = (this["senderId"] ?: this["userId"] ?: "").toString()
        val message = (this["message"] ?: this["text"] ?: "").toString()
        // Accepts numeric or numeric-string timestamps, so "1700" gives 1700L, while an unparsable
        // or absent value gives 0.
        val timestamp = when (val ts = this["timestamp"]) {
            is Long -> ts
            is Number -> ts.toLong()
            is String -> ts.toLongOrNull() ?: 0L
            else -> 0L
        }
        val id = (this["id"] ?: "").toString()
        return Chat(
            id = id,
            senderId = sender,
            message = message,
            timestamp = timestamp
        )
    }

    private fun Map<String, Any?>.toSdkMessage(): SdkMessage {
        val appId = (this["appId"] ?: "").toString()
        // A payload without sessionId takes activeSessionId, or an empty string if none is set.
        val sessionId = (this["sessionId"] ?: (activeSessionId ?: "")).toString()
        // Unlike toChat, a missing or unparsable timestamp falls back to the current time rather
        // than 0.
        val timestamp = when (val ts = this["timestamp"]) {
            is Long -> ts
            is Number -> ts.toLong()
            is String -> ts.toLongOrNull() ?: System.currentTimeMillis()
            else -> System.currentTimeMillis()
        }
        return SdkMessage(
            type = "REALTIME",
            payload = gson.toJsonTree(this),
            timestamp = timestamp,
            sessionId = sessionId,
            appId = appId
        )
    }
}
