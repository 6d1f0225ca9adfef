/*
 * Loads live app entries from Firestore, pairs each with its install state from AppDetector, and
 * exposes them to the UI through state flows. The raw list in _apps feeds filteredApps, which
 * reapplies the search text and category whenever any of the three changes. Install states are
 * recomputed from the already loaded list on each AppDetector installation event and at the end of
 * each simulated download. Download progress is a map keyed by appId, driven by one coroutine per
 * app, and an entry's removal marks that download as finished. Init starts both the first load and
 * the event observer.
 */
package com.ellevik.ui.liveshop

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.ellevik.data.model.LiveApp
import com.ellevik.data.model.LiveAppState
import com.ellevik.data.util.awaitResult
import com.ellevik.security.SecurePrefs
import com.ellevik.utils.AppDetector
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.security.GeneralSecurityException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class LiveshopViewModel @Inject constructor(
    private val firestore: FirebaseFirestore,
    private val auth: FirebaseAuth,
    private val appDetector: AppDetector,
    @ApplicationContext private val context: Context
) : ViewModel() {

    private val _apps = MutableStateFlow<List<LiveAppState>>(emptyList())
    val apps: StateFlow<List<LiveAppState>> = _apps.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _selectedCategory = MutableStateFlow<String?>(null)
    val selectedCategory: StateFlow<String?> = _selectedCategory.asStateFlow()

    private val _sessionId = MutableStateFlow("active_session")
    val sessionId: StateFlow<String> = _sessionId.asStateFlow()

    private val _sessionToken = MutableStateFlow("active_session")
    val sessionToken: StateFlow<String> = _sessionToken.asStateFlow()

    /**
     * A blank query matches every name and a null category matches every category; matching is a
     * case-insensitive substring test, so "cam" keeps "Camera". WhileSubscribed(5000) keeps the
     * combine running for five seconds after the last collector leaves, and the flow holds an
     * empty list until the first result.
     */
    val filteredApps: StateFlow<List<LiveAppState>> = combine(_apps, _searchQuery, _selectedCategory) { apps, query, category ->
        apps.filter { state ->
            val matchesQuery = query.isBlank() || state.app.name.contains(query, ignoreCase = true)
            val matchesCategory = category == null || state.app.category == category
            matchesQuery && matchesCategory
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _downloadProgress = MutableStateFlow<Map<String, Float>>(emptyMap())
    val downloadProgress: StateFlow<Map<String, Float>> = _downloadProgress.asStateFlow()
    /**
     * Holds the coroutine animating each appId's progress; launching again for the same id
     * replaces its entry.
     */
    private val progressJobs = mutableMapOf<String, Job>()

    init {
        refreshLiveApps()
        observeInstallEvents()
    }

    fun updateSearchQuery(value: String) {
        _searchQuery.value = value
    }

    fun selectCategory(category: String?) {
        _selectedCategory.value = category
    }

    @Throws(IOException::class, GeneralSecurityException::class)
    fun updateSession(sessionId: String, sessionToken: String) {
        _sessionId.value = sessionId
        _sessionToken.value = sessionToken
        // The flows are updated before the token is written, so if putString throws, the flows
        // already hold the new values while the stored token does not.
        SecurePrefs.putString(context, "session_token", sessionToken)
    }

    /**
     * Falls back to "anonymous" when no user is signed in.
     */
    fun currentUserId(): String = auth.currentUser?.uid ?: "anonymous"

    fun refreshLiveApps() {
        viewModelScope.launch {
            // A failed load (no network, permission denied) keeps the apps already shown.
            val snapshot = runCatching {
                firestore.collection("liveapps")
                    .get()
                    .awaitResult()
            }.getOrElse { return@launch }

            // Documents without a package name are skipped
            val mapped = snapshot.documents.mapNotNull { doc ->
                val packageName = doc.getString("packageName") ?: doc.getString("package") ?: return@mapNotNull null
                // Missing fields get defaults: name "LiveApp", category "Autre", isActive true.
                // Numeric fields accept any Number, so stored integers and doubles both convert.
                // Non-string items in tags are dropped.
                val liveApp = LiveApp(
                    appId = doc.id,
                    name = doc.getString("name") ?: "LiveApp",
                    description = doc.getString("description") ?: "",
                    iconUrl = doc.getString("iconUrl") ?: "",
                    category = doc.getString("category") ?: "Autre",
                    tags = (doc.get("tags") as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                    rating = (doc.get("rating") as? Number)?.toDouble() ?: 0.0,
                    downloadCount = (doc.get("downloadCount") as? Number)?.toLong() ?: 0L,
                    isActive = doc.getBoolean("isActive") ?: true,
                    createdAt = (doc.get("createdAt") as? Number)?.toLong() ?: 0L,
                    updatedAt = (doc.get("updatedAt") as? Number)?.toLong() ?: 0L,
                    version = doc.getString("version") ?: "",
                    packageName = packageName,
                    metadata = LiveApp.Metadata(
                        versionCode = (doc.get("versionCode") as? Number)?.toLong() ?: 0L
                    )
                )
                // A missing versionCode reaches the detector as 0.
                LiveAppState(
                    app = liveApp,
                    installState = appDetector.getInstallState(
                        packageName = liveApp.packageName,
                        versionCode = liveApp.metadata.versionCode
                    )
                )
            }
            // The whole list is replaced, so documents gone from the collection disappear and
            // filteredApps recomputes.
            _apps.value = mapped
        }
    }

    /**
     * Synchronous and network-free: only installState changes, and app data stays as last loaded.
     */
    fun refreshInstallStates() {
        val updated = _apps.value.map { state ->
            val install = appDetector.getInstallState(
                packageName = state.app.packageName,
                versionCode = state.app.metadata.versionCode
            )
            state.copy(installState = install)
        }
        _apps.value = updated
    }


    fun simulateDownload(appId: String) {
        // An entry exists only while a download runs, so a repeated call for the same app is
        // ignored.
        if (downloadProgress.value[appId] != null) return
        progressJobs[appId]?.cancel()
        progressJobs[appId] = viewModelScope.launch {
            var progress = 0f
            updateProgress(appId, progress)
            while (progress < 1f) {
                delay(350)
                // Steps go 0.12, 0.24 … 0.96, then 1.08 is capped to 1.0: nine steps, about 3.15
                // seconds in all.
                progress = (progress + 0.12f).coerceAtMost(1f)
                updateProgress(appId, progress)
            }
            // Clearing the entry lets the app be downloaded again before install states are
            // reread.
            updateProgress(appId, null)
            refreshInstallStates()
        }
    }

    private fun updateProgress(appId: String, value: Float?) {
        // A new map is assigned instead of mutating the current one, because StateFlow skips
        // emitting a value equal to the one it holds.
        val current = _downloadProgress.value.toMutableMap()
        if (value == null) {
            current.remove(appId)
        } else {
            current[appId] = value
        }
        _downloadProgress.value = current
    }

    private fun observeInstallEvents() {
        viewModelScope.launch {
            // The event's content is ignored; every event triggers a full install-state refresh.
            appDetector.installationEvents().collect {
                refreshInstallStates()
            }
        }
    }

}
