/*
 * Loads active sessions from Firestore into a list, filters it by a search query, and creates
 * sessions for the signed-in user. The filtered result recomputes whenever the list or the query
 * changes. Creating a session triggers a reload once the write succeeds.
 */
package com.ellevik.ui.sessions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.ellevik.data.util.awaitResult
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * filtered matches appName or hostName ignoring case; a blank query such as "  " returns the full
 * list. It starts empty and stays active for 5 seconds after its last collector leaves.
 */
class LiveSessionViewModel @Inject constructor(private val firestore: FirebaseFirestore,private val auth: FirebaseAuth):ViewModel(){private val _sessions=MutableStateFlow<List<LiveSessionUi>>(emptyList());private val _query=MutableStateFlow("");val query:StateFlow<String> =_query.asStateFlow();val sessions:StateFlow<List<LiveSessionUi>> =_sessions.asStateFlow();val filtered:StateFlow<List<LiveSessionUi>> =combine(_sessions,_query){list,q->if(q.isBlank())list else list.filter{it.appName.contains(q,true)||it.hostName.contains(q,true)}}.stateIn(viewModelScope,SharingStarted.WhileSubscribed(5000),emptyList())
fun updateQuery(value:String){_query.value=value}
/**
 * Loads sessions as soon as the view model is built.
 */
init{refresh()}
// Falls back to demo sessions when the query fails or finds no active session.
fun refresh(){viewModelScope.launch{val snapshot=runCatching{firestore.collection("sessions").whereEqualTo("active",true).get().awaitResult()}.getOrNull();_sessions.value=snapshot?.documents?.map{doc->LiveSessionUi(doc.id,doc.getString("appName")?:"LiveApp",doc.getString("hostName")?:"Host",doc.getString("thumbnailUrl")?:"",doc.getString("hostAvatarUrl")?:"")}.orEmpty().ifEmpty{demo()}}}
/**
 * Returns early without a signed-in user; if the write fails, neither onCreated nor refresh runs.
 */
fun createSession(isPublic:Boolean,onCreated:(String)->Unit={}){viewModelScope.launch{val uid=auth.currentUser?.uid?:return@launch;val doc=firestore.collection("sessions").document();val data=mapOf("active" to true,"public" to isPublic,"hostId" to uid,"hostName" to (auth.currentUser?.displayName ?: "User"),"appName" to "LiveApp","thumbnailUrl" to "","hostAvatarUrl" to (auth.currentUser?.photoUrl?.toString() ?: ""),"createdAt" to System.currentTimeMillis()); runCatching{doc.set(data).awaitResult()}.onSuccess{onCreated(doc.id);refresh()} }}
/**
 * Twelve placeholders with ids demo_0 to demo_11, numbered 1 to 12 in their names.
 */
private fun demo()=List(12){LiveSessionUi("demo_$it","LiveApp ${it+1}","Host ${it+1}","","")}}
