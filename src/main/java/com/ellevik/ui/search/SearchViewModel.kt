/*
 * Holds the state of a search screen for finding online partners to invite. Two Firestore snapshot
 * listeners, one on the app catalog and one on up to 100 online users ordered by most recent
 * activity, feed callbackFlows. These are combined with the query, the selected category and the
 * per-user invite states to build the partner list, the name suggestions and the category list,
 * each shared while subscribed plus five seconds. Invite states are written both by sendInvitation
 * and by the outgoing-invitation observer started in init.
 */
package com.ellevik.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.Query
import com.ellevik.data.model.User
import com.ellevik.domain.repository.UserRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class SearchViewModel @Inject constructor(
    private val firestore: FirebaseFirestore,
    private val auth: FirebaseAuth,
    private val userRepository: UserRepository
) : ViewModel() {

    private val _searchQuery = MutableStateFlow("")
    private val _selectedCategory = MutableStateFlow<String?>(null)
    /**
     * Keyed by receiver uid; a user with no entry is shown as AVAILABLE.
     */
    private val _inviteStates = MutableStateFlow<Map<String, InviteState>>(emptyMap())
    private val _errorMessage = MutableStateFlow<String?>(null)
    private val _isOffline = MutableStateFlow(false)

    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()
    val selectedCategory: StateFlow<String?> = _selectedCategory.asStateFlow()
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    val isOffline: StateFlow<Boolean> = _isOffline.asStateFlow()

    /**
     * Cold flow, so each collector (partners and categories) registers its own listener. Documents
     * without a name are dropped, and a missing category becomes "Autre".
     */
    private val appCatalogFlow: Flow<List<AppCatalogItem>> = callbackFlow {
        val registration = firestore.collection("liveapps")
            .addSnapshotListener(MetadataChanges.INCLUDE) { snapshot, error ->
                if (error != null) {
                    _errorMessage.value = error.message ?: "Erreur Firestore"
                    // The error is shown through errorMessage; closing with it would crash stateIn.
                    close()
                    return@addSnapshotListener
                }
                trySend(
                    snapshot?.documents
                        ?.mapNotNull { doc ->
                            val name = doc.getString("name") ?: return@mapNotNull null
                            AppCatalogItem(doc.id, name, doc.getString("category") ?: "Autre")
                        }
                        .orEmpty()
                )
            }

        // Runs when the collector is cancelled or close() is called, so the Firestore listener
        // never outlives its collector.
        awaitClose { registration.remove() }
    }

    private val partnersFlow: Flow<List<User>> = callbackFlow {
        val registration = firestore.collection("users")
            .whereEqualTo("profile.metadata.isOnline", true)
            .orderBy("profile.metadata.lastActiveAt", Query.Direction.DESCENDING)
            .limit(100)
            .addSnapshotListener(MetadataChanges.INCLUDE) { snapshot, error ->
                if (error != null) {
                    _errorMessage.value = error.message ?: "Erreur Firestore"
                    // The error is shown through errorMessage; closing with it would crash stateIn.
                    close()
                    return@addSnapshotListener
                }
                // MetadataChanges.INCLUDE makes the listener fire on metadata-only changes too, so
                // this flag flips back to false once the server confirms cached data.
                _isOffline.value = snapshot?.metadata?.isFromCache == true
                // The signed-in user is filtered out; when nobody is signed in the uid is null and
                // no user is excluded by it.
                trySend(
                    snapshot?.toObjects(User::class.java)
                        .orEmpty()
                        .filter { it.uid != auth.currentUser?.uid }
                )
            }
        awaitClose { registration.remove() }
    }

    /**
     * combine emits nothing until all five sources have emitted, so the list stays empty until
     * both listeners deliver their first snapshot.
     */
    val partners: StateFlow<List<PartnerUi>> = combine(
        partnersFlow,
        appCatalogFlow,
        _searchQuery,
        _selectedCategory,
        _inviteStates
    ) { users, apps, query, category, invites ->
        val appsById = apps.associateBy { it.appId }
        val normalizedQuery = query.trim()
        users.mapNotNull { user ->
            val displayName = user.profile.username.ifBlank { user.displayName }
            // The query is trimmed first, so " ann " matches "Joanna" case-insensitively; a blank
            // query keeps everyone.
            if (normalizedQuery.isNotBlank() && !displayName.contains(normalizedQuery, ignoreCase = true)) {
                return@mapNotNull null
            }

            val installedApps = user.preferences.installedApps
                .filter { appId ->
                    val app = appsById[appId]
                    // App ids missing from the catalog are dropped even when no category is
                    // selected.
                    app != null && (category == null || app.category == category)
                }
            // With a category selected, users lacking a matching app are hidden; with none, they
            // stay but get a null primaryAppId.
            if (category != null && installedApps.isEmpty()) return@mapNotNull null

            PartnerUi(
                user = user,
                commonApps = installedApps.map { appId -> appsById[appId]?.name ?: appId },
                primaryAppId = installedApps.firstOrNull(),
                inviteState = invites[user.uid] ?: InviteState.AVAILABLE
            )
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Collects partnersFlow separately, so it registers another users listener; it returns at most
     * six distinct matching names.
     */
    val suggestions: StateFlow<List<String>> = combine(partnersFlow, _searchQuery) { users, query ->
        val normalizedQuery = query.trim()
        if (normalizedQuery.isBlank()) return@combine emptyList()
        users.map { it.profile.username.ifBlank { it.displayName } }
            .filter { it.contains(normalizedQuery, ignoreCase = true) }
            .distinct()
            .take(6)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * The output depends only on the catalog: distinct categories, sorted alphabetically.
     */
    val categories: StateFlow<List<String>> = appCatalogFlow.combine(_selectedCategory) { apps, _ ->
        apps.map { it.category }.distinct().sorted()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    init {
        observeOutgoingInvites()
    }

    fun updateSearchQuery(value: String) {
        _searchQuery.value = value
    }

    fun selectCategory(value: String?) {
        _selectedCategory.value = value
    }

    /**
     * Partners without a primary app cannot be invited, and a second tap during SENDING or PENDING
     * does nothing.
     */
    fun sendInvitation(partner: PartnerUi) {
        val appId = partner.primaryAppId ?: return
        val receiverId = partner.user.uid
        if (_inviteStates.value[receiverId] == InviteState.PENDING) return
        if (_inviteStates.value[receiverId] == InviteState.SENDING) return

        // Marked SENDING synchronously, before the coroutine starts, so a rapid repeat call hits
        // the guard above.
        _inviteStates.value = _inviteStates.value + (receiverId to InviteState.SENDING)
        viewModelScope.launch {
            userRepository.sendInvitation(receiverId, appId)
                .onSuccess {
                    _inviteStates.value = _inviteStates.value + (receiverId to InviteState.PENDING)
                }
                .onFailure {
                    // On failure the user becomes invitable again and the message surfaces through
                    // errorMessage.
                    _inviteStates.value = _inviteStates.value + (receiverId to InviteState.AVAILABLE)
                    _errorMessage.value = it.message ?: "Erreur d'invitation"
                }
        }
    }

    fun clearError() {
        _errorMessage.value = null
    }

    /**
     * Each emission is merged into the current map rather than replacing it, so SENDING entries
     * survive. "pending" marks PENDING, while "accepted", "rejected" and "expired" remove the
     * entry (shown as AVAILABLE). Any other status leaves the entry unchanged.
     */
    private fun observeOutgoingInvites() {
        viewModelScope.launch {
            userRepository.observeOutgoingInvitations().collect { invitations ->
                val next = _inviteStates.value.toMutableMap()
                invitations.forEach { invitation ->
                    when (invitation.status) {
                        "pending" -> next[invitation.receiverId] = InviteState.PENDING
                        "accepted", "rejected", "expired" -> next.remove(invitation.receiverId)
                    }
                }
                _inviteStates.value = next
            }
        }
    }
}
