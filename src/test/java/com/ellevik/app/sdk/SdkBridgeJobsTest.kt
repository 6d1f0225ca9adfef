/*
 * Exercises the SDK bridge end to end under Robolectric: broadcasts to the app's receivers,
 * queries of its content provider, and the Firestore documents and outgoing broadcasts that
 * result. Each test sends intents through send, which also sets the identity the sender appears to
 * have. It then polls with waitFor until the asynchronous effects appear and asserts on the
 * recorded broadcasts through sent, errors and received. The SharedIdentity shadow and the @Before
 * step give every test the same signed LiveApp package and a signed-out process with empty
 * rate-limit buckets.
 */
package com.ellevik.app.sdk

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Looper
import android.util.LruCache
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ellevik.config.AppConfig
import com.ellevik.network.SocketManagerEntryPoint
import com.ellevik.plugins.GatewayEventNotifier
import com.ellevik.sdk.RateLimiter
import com.ellevik.sdk.RelayService
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import dagger.hilt.android.EntryPointAccessors
import io.flutter.plugin.common.EventChannel
import io.socket.client.IO
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBroadcastReceiver

/** Other apps drive the SDK bridge through the manifest's provider and receivers. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [SdkBridgeJobsTest.SharedIdentity::class])
class SdkBridgeJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val db = FirebaseFirestore.getInstance()
    /**
     * Eight characters of a random UUID tag every package, email, session and request id, so
     * queries on those values match only this run's documents.
     */
    private val id = UUID.randomUUID().toString().take(8)
    /**
     * The same certificate is given to the app and to every package installed here, so all of them
     * appear signed alike.
     */
    private val cert = Signature("30820122300d06092a864886f70d01010105000382010f00")

    /** The LiveApp "com.ellevik.sdk" (static AllowedSenders entry) is installed with the app's own certificate. */
    @Before
    fun installLiveApp() {
        // The app's own package info gets this signing info too, so it carries the same
        // certificate as the LiveApp.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing()
        install(SDK)
        // Each test starts signed out; tests that need a user call signIn.
        FirebaseAuth.getInstance().signOut()
        // RateLimiter is a process object: start each job with the empty buckets of a fresh process.
        (RateLimiter::class.java.getDeclaredField("buckets").apply { isAccessible = true }.get(null) as LruCache<*, *>).evictAll()
    }

    /**
     * A fresh SigningInfo whose shadow reports cert as its only signature.
     */
    private fun signing() = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(cert)) }

    /**
     * Registers pkg with the shadow package manager, signed with cert.
     */
    private fun install(pkg: String) = shadowOf(app.packageManager).installPackage(
        android.content.pm.PackageInfo().apply { packageName = pkg; signingInfo = signing() })

    /**
     * Creating the account also signs it in. The uid is read straight from the task's result.
     */
    private fun signIn(): String =
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("u$id@ellevik.test", "secret1").result.user!!.uid

    /** Android 14 names to a receiver the app that sends a broadcast sharing its identity; Robolectric names none. */
    @Implements(BroadcastReceiver::class)
    class SharedIdentity : ShadowBroadcastReceiver() {
        /**
         * The receiver this shadow wraps; its pendingResult is the object the two hidden fields
         * are written into.
         */
        @RealObject private lateinit var real: BroadcastReceiver

        override fun onReceive(context: Context, intent: Intent, abort: AtomicBoolean) {
            // When sentFrom is null, the pending result is left as it is.
            sentFrom?.let { (pkg, uid) ->
                for ((field, value) in listOf("mSentFromPackage" to pkg, "mSentFromUid" to uid)) {
                    // The fields are written by reflection before the real onReceive runs, so they
                    // are already in place when the receiver reads its pending result.
                    BroadcastReceiver.PendingResult::class.java.getDeclaredField(field).apply { isAccessible = true }.set(real.pendingResult, value)
                }
            }
            // This call must come after the fields are set, because super dispatches to the real
            // receiver.
            super.onReceive(context, intent, abort)
        }

        /**
         * Written by every send and read on every receive, so each broadcast carries the identity
         * of the latest send.
         */
        companion object { var sentFrom: Pair<String, Int>? = null }
    }

    /** [sender] is the package the message claims; [sentFrom], the app that sends it, under another app's uid. */
    private fun send(type: String?, body: String?, sender: String? = SDK, sentFrom: String? = sender, extra: Intent.() -> Unit = {}) {
        // Maps SENDER_UID to the sending package, so a uid-to-package lookup names sentFrom. A
        // null sentFrom leaves the previous mapping in place.
        sentFrom?.let { shadowOf(app.packageManager).setPackagesForUid(SENDER_UID, it) }
        // A null sentFrom clears the identity, so the broadcast arrives with no sending app.
        SharedIdentity.sentFrom = sentFrom?.let { it to SENDER_UID }
        val intent = Intent("com.ellevik.sdk.SEND_DATA")
        // Only a message with a claimed sender is addressed to the app's package. A null sender
        // leaves the intent implicit and without the liveplug_sender extra.
        sender?.let { intent.setPackage(app.packageName).putExtra("liveplug_sender", it) }
        type?.let { intent.putExtra("type", it) }
        body?.let { intent.putExtra("body", it) }
        // extra runs on the intent last, so it can add extras or override earlier ones.
        app.sendBroadcast(intent.apply(extra))
        // Idling the main looper delivers the broadcast to every matching receiver before send
        // returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls cond and between tries idles the main looper and sleeps 20 ms. Gives up after 10 s of
     * wall time (10_000_000_000 ns) and fails with a message naming what.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000L
        while (!cond()) {
            assertTrue("timed out waiting for $what", System.nanoTime() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Every broadcast the app has sent so far, matched by action and optionally by target package.
     * The list only grows during a test, so counts are cumulative.
     */
    private fun sent(action: String, pkg: String? = null) =
        shadowOf(app).broadcastIntents.filter { it.action == action && (pkg == null || it.`package` == pkg) }

    /**
     * ERROR broadcasts whose code extra equals code.
     */
    private fun errors(code: String, pkg: String? = null) =
        sent("com.ellevik.sdk.ERROR", pkg).filter { it.getStringExtra("code") == code }

    /**
     * Data broadcasts delivered to a LiveApp, SDK by default, filtered by their type extra.
     */
    private fun received(type: String, pkg: String = SDK) =
        sent(LiveAppDataRelay.ACTION_RECEIVE_DATA, pkg).filter { it.getStringExtra("type") == type }

    /**
     * Runs a Firestore equality query and reads the task's result directly.
     */
    private fun docs(path: String, field: String, value: Any) =
        db.collection(path).whereEqualTo(field, value).get().result.documents

    /**
     * Records each successful event so tests can wait on, and compare, what the app pushes to its
     * event channel. Errors and end of stream are dropped.
     */
    private class Sink : EventChannel.EventSink {
        val events = mutableListOf<Any?>()
        override fun success(event: Any?) { events += event }
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
        override fun endOfStream() {}
    }

    @Test
    fun providerGivesStatusAndErrorLog() {
        val status = Uri.parse("content://com.ellevik.app.provider/status")
        // While signed out, the status row is 0 and two empty strings, read by column position.
        app.contentResolver.query(status, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals(listOf(0, "", ""), listOf(it.getInt(0), it.getString(1), it.getString(2)))
        }
        val uid = signIn()
        // After signIn, the same row reports 1 and the new uid, read here by column name.
        app.contentResolver.query(status, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals(listOf(1, uid), listOf(it.getInt(it.getColumnIndex("is_authenticated")), it.getString(it.getColumnIndex("uid"))))
        }
        // Each sender-less SEND_DATA stores E_SENDER (one per receiver); the log keeps the newest 100.
        send(type = "CHAT_MESSAGE", body = "{}", sender = null)
        // With two SEND_DATA receivers, these 56 sender-less broadcasts log 112 E_SENDER entries.
        // The query therefore returns only 100 rows, and its last row is the newest.
        repeat(55) { send(null, null, sender = null) }
        app.contentResolver.query(Uri.parse("content://com.ellevik.app.provider/errors"), null, null, null, null)!!.use {
            assertEquals(100, it.count)
            it.moveToLast()
            assertEquals("E_SENDER", it.getString(it.getColumnIndex("code")))
            assertEquals("sender_missing", it.getString(it.getColumnIndex("message")))
        }
    }

    @Test
    fun registrationAssignsAppIdOrFailsWithERegister() {
        // Collects the registration events the app reports to its Flutter side.
        val sink = Sink().also(LiveAppRegistrationEvents::setEventSink)
        // Three fresh packages. linked is registered while signed in, listed gets a liveapps
        // document, and unknown has neither.
        val (linked, listed, unknown) = listOf("a", "b", "c").map { "com.liveapp.$it$id" }
        listOf(linked, listed, unknown).forEach(::install)
        db.collection("liveapps").document("app-b$id").set(mapOf("package" to listed))
        // Sends an ordered broadcast with a final receiver. finished turns true only after the
        // app's receiver has completed, so the broadcasts it sends are recorded before the
        // assertions read them.
        fun register(pkg: String): Boolean {
            var finished = false
            val intent = Intent(LiveAppRegistrationReceiver.ACTION_REGISTER_APP).setPackage(app.packageName)
                .putExtra("packageName", pkg).putExtra("appName", "Game $pkg")
            app.sendOrderedBroadcast(intent, null, object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) { finished = true }
            }, null, 0, null, null)
            waitFor("pending result of $pkg") { finished }
            return finished
        }
        signIn()
        register(linked)
        // Exactly one APP_ID_ASSIGNED broadcast went to linked. Its body is JSON carrying status
        // and appId.
        val assigned = received("APP_ID_ASSIGNED", linked).single().getStringExtra("body")!!.let(::JSONObject)
        assertEquals("registered", assigned.getString("status"))
        val appId = assigned.getString("appId")
        // The assigned id is the id of the liveapps document created for linked.
        assertEquals(appId, docs("liveapps", "packageName", linked).single().id)
        waitFor("registration event") { sink.events.isNotEmpty() }
        assertEquals(mapOf("packageName" to linked, "appId" to appId, "linkedToUser" to true), sink.events.single())

        // With no user signed in, listed can only be resolved from its existing document, which
        // gives app-b plus the run id and status resolved.
        FirebaseAuth.getInstance().signOut()
        register(listed)
        val resolved = JSONObject(received("APP_ID_ASSIGNED", listed).single().getStringExtra("body")!!)
        assertEquals(listOf("app-b$id", "resolved"), listOf(resolved.getString("appId"), resolved.getString("status")))

        // unknown has no user and no listing. It gets no id, one E_REGISTER broadcast, and a
        // logged error that mentions the package.
        register(unknown)
        assertTrue(received("APP_ID_ASSIGNED", unknown).isEmpty())
        assertEquals(1, errors("E_REGISTER", unknown).size)
        app.contentResolver.query(Uri.parse("content://com.ellevik.app.provider/errors"), null, null, null, null)!!.use {
            it.moveToLast()
            // Columns are read by position here: column 1 holds the code, and column 3 holds text
            // that names the package.
            assertEquals("E_REGISTER", it.getString(1))
            assertTrue(it.getString(3).contains(unknown))
        }
    }

    @Test
    fun gatewayRoutesAcksQueuesAndRefuses() {
        // Collects the gateway events reported to the Flutter side.
        val sink = Sink().also(GatewayEventNotifier::setEventSink)
        val sid = "s$id"
        // SDKGateway is a process singleton: let this test's application (a fresh process on a phone) build it.
        SDKGateway::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The app's own socket manager from Hilt, read only for its connection state.
        val sockets = EntryPointAccessors.fromApplication(app, SocketManagerEntryPoint::class.java).socketManager()
        // A second member's socket in the session sees the realtime messages the gateway emits.
        val peer = IO.socket(AppConfig.socketUrl, IO.Options().apply { forceNew = true; transports = arrayOf("websocket") }).connect()
        val relayed = mutableListOf<JSONObject>()
        peer.on("game_update") { relayed += it[0] as JSONObject }
        waitFor("peer socket") { peer.connected() }
        peer.emit("session:join", JSONObject(mapOf("sessionId" to sid)))
        // Every body carries the session and this run's request id, so the Firestore and audit
        // queries can find its documents.
        fun body(vararg kv: Pair<String, Any>) = JSONObject(mapOf("sessionId" to sid, "requestId" to "r$id", *kv)).toString()

        // The lower-case session_join is still acked as SESSION_JOIN, as the type set below shows.
        send("session_join", body("userId" to "u$id"))
        send("CHAT_MESSAGE", body("text" to "hi", "tags" to listOf("a", "b")))
        send("INVITATION_SEND", body("to" to "x"))
        send("SHOP_REQUEST", body("item" to "skin"))
        // The first four types are stored routes, and all four are acked. The two realtime types
        // are sent only after the app's socket reports connected.
        waitFor("stored routes and socket") { received("SDK_ACK").size == 4 && sockets.connectionState.value }
        Thread.sleep(500) // lets the fresh connection finish its transport upgrade
        send("PLAYER_ACTION", body("action" to "jump"))
        send("SESSION_STATE_UPDATE", body("state" to "paused"))
        waitFor("routing") { received("SDK_ACK").size == 6 }
        assertEquals(
            setOf("SESSION_JOIN", "CHAT_MESSAGE", "INVITATION_SEND", "SHOP_REQUEST", "PLAYER_ACTION", "SESSION_STATE_UPDATE"),
            received("SDK_ACK").map { JSONObject(it.getStringExtra("body")!!).getString("originalType") }.toSet())
        // Each stored type leaves exactly one document with this request id in its collection.
        // SESSION_JOIN and SESSION_STATE_UPDATE share the session's events collection.
        for ((path, type) in listOf("sessions/$sid/events" to "SESSION_JOIN", "sessions/$sid/messages" to "CHAT_MESSAGE",
            "invitations" to "INVITATION_SEND", "shop_requests" to "SHOP_REQUEST", "sessions/$sid/events" to "SESSION_STATE_UPDATE")) {
            assertEquals(path, 1, docs(path, "requestId", "r$id").count { it.getString("type") == type })
        }
        // The list in the payload reads back from Firestore as the same list.
        assertEquals(listOf("a", "b"), (docs("sessions/$sid/messages", "requestId", "r$id").single().get("payload") as Map<*, *>)["tags"])
        // PLAYER_ACTION is only relayed; it leaves no event document.
        assertTrue(docs("sessions/$sid/events", "requestId", "r$id").none { it.getString("type") == "PLAYER_ACTION" })
        // Both realtime types reach the peer as game_update, tagged with the LiveApp as fromApp.
        waitFor("socket relay") { relayed.map { it.getString("type") }.containsAll(listOf("PLAYER_ACTION", "SESSION_STATE_UPDATE")) }
        assertEquals(SDK, relayed.first().getString("fromApp"))
        peer.close()

        waitFor("handler events") { sink.events.size >= 2 }
        // The join event carries sessionId and userId. The shop_request event's data is empty even
        // though its body had an item.
        assertTrue(sink.events.contains(mapOf("event" to "session_join", "data" to mapOf("sessionId" to sid, "userId" to "u$id"))))
        assertTrue(sink.events.contains(mapOf("event" to "shop_request", "data" to emptyMap<String, Any?>())))
        // One audit document for each of this run's six commands.
        waitFor("audit") { docs("gateway_audit", "requestId", "r$id").size == 6 }
        assertEquals("success", docs("gateway_audit", "type", "session_join").first { it.getString("requestId") == "r$id" }.getString("status"))

        // Sent without a userId, so it is refused with E_VALIDATION and the message
        // user_id_required.
        send("SESSION_JOIN", JSONObject(mapOf("sessionId" to sid)).toString())
        send("CHAT_MESSAGE", "{not json")
        // A claimed sender that is not installed and not allowed, so both receivers answer it with
        // E_AUTH.
        send("CHAT_MESSAGE", "{}", sender = "com.unknown.app$id")
        send("CHAT_MESSAGE", "{}", sender = null)
        send("CHAT_MESSAGE", "{}", sentFrom = "com.unknown.app$id") // claims the LiveApp's name
        send("CHAT_MESSAGE", JSONObject(mapOf("sessionId" to mapOf("id" to sid))).toString()) // read as no session id
        // An unknown type is audited with status error and code E_UNKNOWN, checked at the end.
        send("warp_drive", body())
        repeat(11) { send("SESSION_END", body()) } // a type not sent before: the 11th in its first second is refused
        waitFor("refusals") { errors("E_VALIDATION", SDK).isNotEmpty() && errors("E_RATE", SDK).isNotEmpty() }
        assertEquals("user_id_required", errors("E_VALIDATION", SDK).single().getStringExtra("message"))
        assertEquals(1, errors("E_JSON", SDK).size)
        assertEquals(2, errors("E_AUTH", "com.unknown.app$id").size) // both SEND_DATA receivers check the sender
        // Not filtered by package. Two come from the null sender and two from the mismatched
        // sentFrom, one per receiver each.
        assertEquals(4, errors("E_SENDER").size)
        assertEquals(1, errors("E_RATE", SDK).size)
        waitFor("unknown command audit") { docs("gateway_audit", "type", "warp_drive").any { it.getString("requestId") == "r$id" } }
        val unknown = docs("gateway_audit", "type", "warp_drive").single { it.getString("requestId") == "r$id" }
        assertEquals(listOf("error", "E_UNKNOWN"), listOf(unknown.getString("status"), unknown.getString("code")))
    }

    @Test
    fun collabEventsEchoPublishAndFanOut() {
        val uid = signIn()
        val sid = "c$id"
        // A collab_ type is echoed once to the LiveApp and written to the session's relay events,
        // with the signed-in uid as fromUserId.
        send("collab_chat", JSONObject(mapOf("sessionId" to sid, "text" to "hi")).toString())
        assertEquals(1, received("collab_chat").size)
        val events = "_tmp_collab_relay/$sid/events"
        assertEquals(uid, docs(events, "type", "collab_chat").single().getString("fromUserId"))
        // Another member's device publishes into the session; this device hands it to its LiveApp.
        db.collection(events).add(mapOf("type" to "collab_presence", "sessionId" to sid, "targetPackage" to SDK,
            "fromApp" to SDK, "fromUserId" to "other$id", "payload" to "{\"here\":true}", "createdAtMs" to System.currentTimeMillis()))
        val fromPeer = received("collab_presence").single()
        assertEquals(listOf("{\"here\":true}", SDK), listOf(fromPeer.getStringExtra("body"), fromPeer.getStringExtra("senderId")))
        assertEquals(1, received("collab_chat").size) // its own event is not echoed back a second time
    }

    @Test
    fun liveplugMessageIsAckedByRelayService() {
        // Sends SEND_DATA with no type and no body, only a liveplug_json extra. A null json leaves
        // that extra out.
        fun liveplug(json: String?, sender: String = SDK, sentFrom: String = sender) =
            send(null, null, sender = sender, sentFrom = sentFrom) { json?.let { putExtra("liveplug_json", it) } }
        val message = """{"type":"REALTIME","payload":{"x":1},"timestamp":42,"sessionId":"l$id","messageId":"m$id"}"""

        liveplug(message, sentFrom = "com.other.app$id") // claims the LiveApp's name
        // The mismatched sentFrom gives E_SENDER from each of the two receivers.
        assertEquals(2, errors("E_SENDER").size)
        // No JSON at all gives one E_PAYLOAD.
        liveplug(null)
        assertEquals(1, errors("E_PAYLOAD", SDK).size)
        val typeless = errors("E_JSON", SDK).size // SDKReceiver refuses every message without a type
        liveplug("""{"type":"NOPE"}""")
        // The unknown type NOPE adds two E_JSON.
        assertEquals(typeless + 2, errors("E_JSON", SDK).size)
        // A valid REALTIME message makes the app start RelayService, which the test then runs
        // itself.
        liveplug(message)
        val started = shadowOf(app).nextStartedService
        assertEquals(RelayService::class.java.name, started.component!!.className)
        // Robolectric does not run started services, so the service is built with the same intent
        // and its start command is called here. The ACK is checked after that command has run.
        val service = Robolectric.buildService(RelayService::class.java, started).create().startCommand(0, 1).get()
        // The service moves to the foreground under notification id 1.
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        val ack = sent("com.ellevik.sdk.ACK", SDK).single()
        // The ACK echoes the messageId and sessionId from the JSON, with status OK.
        assertEquals(listOf("m$id", "l$id", "OK"), listOf("messageId", "sessionId", "status").map { ack.getStringExtra(it) })

        // The app's own package is a static sender too; 60 messages a minute, then E_RATE.
        repeat(61) { liveplug(null, sender = app.packageName) }
        assertEquals(2, errors("E_RATE", app.packageName).size) // one from each SEND_DATA receiver's own limiter
    }

    @Test
    fun socketGameUpdateReachesTargetLiveApp() {
        val sid = "g$id"
        val sockets = EntryPointAccessors.fromApplication(app, SocketManagerEntryPoint::class.java).socketManager()
        sockets.connect(AppConfig.socketUrl) // as the session screen does
        sockets.joinSession(sid, "me$id")
        waitFor("app socket") { sockets.connectionState.value }
        val peer = IO.socket(AppConfig.socketUrl, IO.Options().apply { forceNew = true; transports = arrayOf("websocket") }).connect()
        waitFor("peer socket") { peer.connected() }
        val update = JSONObject(mapOf("type" to "GAME_EVENT", "sessionId" to sid, "fromApp" to SDK, "payload" to mapOf("score" to 3)))
        // The emit is repeated on every poll until a GAME_EVENT broadcast arrives, so the test
        // does not depend on when the join takes effect.
        waitFor("game_update relayed") {
            peer.emit("sdk_message", update)
            Thread.sleep(100)
            received("GAME_EVENT").isNotEmpty()
        }
        peer.close()
        val delivered = received("GAME_EVENT").first()
        // Delivered to the LiveApp named by fromApp. The body is the payload as JSON text, and
        // senderId is fromApp.
        assertEquals(listOf("{\"score\":3}", SDK), listOf(delivered.getStringExtra("body"), delivered.getStringExtra("senderId")))
    }

    private companion object {
        /**
         * The LiveApp package, and the default sender and target of every helper.
         */
        const val SDK = "com.ellevik.sdk"
        /**
         * The uid the sending app appears to have; send maps it to the sentFrom package.
         */
        const val SENDER_UID = 10_123
    }
}
