/*
 * Checks rules the SDK message path depends on, one area per test. The areas are sender packages
 * allowed by signing certificate or by a Firestore list, per-key and per-type rate limits, and
 * SdkMessageParser rejection codes. The rest are message-type normalisation, deep-link parsing,
 * the structured log line format, and CommandQueue ordering, retries and audit records. A random
 * eight-character id goes into keys, package names and request ids, so state left in singletons or
 * Firestore by other tests does not interfere.
 */
package com.ellevik.sdk

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ellevik.app.sdk.DeepLink
import com.ellevik.app.sdk.DeepLinkHandler
import com.ellevik.app.sdk.GatewayRateLimiter
import com.ellevik.app.sdk.SDKGateway
import com.ellevik.app.sdk.SecurityValidator
import com.ellevik.data.sdk.AllowedSenders
import com.ellevik.data.sdk.SdkMessageParser
import com.ellevik.gateway.CommandEnvelope
import com.ellevik.gateway.CommandHandler
import com.ellevik.gateway.CommandLogger
import com.ellevik.gateway.CommandQueue
import com.ellevik.gateway.CommandResult
import com.ellevik.gateway.CommandRouter
import com.ellevik.gateway.ErrorHandler
import com.ellevik.gateway.QueueItem
import com.google.firebase.firestore.FirebaseFirestore
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The rules the SDK jobs rest on. */
@RunWith(AndroidJUnit4::class)
class SdkRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val id = UUID.randomUUID().toString().take(8)

    /**
     * Registers pkg in the shadow package manager with a single signature built from cert. The
     * first test installs the same name twice and expects the second signature to be the one
     * checked.
     */
    private fun install(pkg: String, cert: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert))) }
    })

    @Test
    fun allowedSendersAndSecurityValidator() {
        val mine = "308201a1"
        // Gives the host app the certificate mine, so "same certificate" below means matching the
        // host's own signature.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(mine))) }
        val validator = SecurityValidator(app)
        // Before any install, the static package name is refused.
        assertFalse("static, not installed", AllowedSenders.isAllowed(app, "com.ellevik.sdk"))
        install("com.ellevik.sdk", "30820bad")
        assertFalse("static, other certificate", validator.isAppAuthorized("com.ellevik.sdk"))
        install("com.ellevik.sdk", mine)
        assertTrue("static, same certificate", validator.isAppAuthorized("com.ellevik.sdk"))
        // The expected hash is SHA-256 over the signature bytes, written as two lowercase hex
        // digits per byte.
        val hash = MessageDigest.getInstance("SHA-256").digest(Signature(mine).toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(hash, validator.getSignatureHash("com.ellevik.sdk"))
        // A package that is not installed yields null rather than an error.
        assertNull(validator.getSignatureHash("com.absent$id"))

        val listed = "com.listed.app$id"
        // Lists the package in the "liveapps" collection. Idling the main looper after
        // forceRefresh lets AllowedSenders receive that list before the checks.
        FirebaseFirestore.getInstance().collection("liveapps").document("l$id").set(mapOf("packageName" to listed))
        AllowedSenders.forceRefresh()
        shadowOf(Looper.getMainLooper()).idle()
        // Being listed is not enough; the package must also be installed.
        assertFalse("listed, not installed", AllowedSenders.isAllowed(app, listed))
        install(listed, "30820aaa")
        install("com.unlisted$id", mine)
        // The listed package passes although its certificate differs from the host's. The unlisted
        // one fails although it carries the host's certificate.
        assertTrue("listed and installed", AllowedSenders.isAllowed(app, listed))
        assertFalse("installed, not listed", AllowedSenders.isAllowed(app, "com.unlisted$id"))
    }

    @Test
    fun rateLimiterWindows() {
        val key = "test:$id"
        // RateLimiter allows 60 calls per key within its window and refuses the 61st. A different
        // key keeps its own count.
        repeat(60) { assertTrue(RateLimiter.allow(app, key)) }
        assertFalse("60 a minute per key", RateLimiter.allow(app, key))
        assertTrue(RateLimiter.allow(app, "other:$id"))
        // The limit depends on the type: "SHOP_REQUEST" allows 10 calls and "player_action" allows
        // 60 before refusing.
        repeat(10) { assertTrue(RateLimiter.allowForType(app, "t:$id", "SHOP_REQUEST")) }
        assertFalse(RateLimiter.allowForType(app, "t:$id", "SHOP_REQUEST"))
        repeat(60) { assertTrue(RateLimiter.allowForType(app, "h:$id", "player_action")) }
        assertFalse(RateLimiter.allowForType(app, "h:$id", "player_action"))

        // GatewayRateLimiter keeps a bucket per package and type, with the same 10 and 60 limits.
        val gateway = GatewayRateLimiter()
        repeat(10) { assertTrue(gateway.checkLimit("p", "SHOP_REQUEST")) }
        assertFalse(gateway.checkLimit("p", "SHOP_REQUEST"))
        assertTrue("separate bucket per package", gateway.checkLimit("q", "SHOP_REQUEST"))
        repeat(60) { assertTrue(gateway.checkLimit("p", "PLAYER_ACTION")) }
        assertFalse(gateway.checkLimit("p", "PLAYER_ACTION"))
        Thread.sleep(1_050) // both one-second windows have passed; the minute window has not
        // After the wait, the per-type limits accept calls again in both limiters, while the plain
        // per-key RateLimiter limit still refuses.
        assertTrue(gateway.checkLimit("p", "SHOP_REQUEST"))
        assertTrue(RateLimiter.allowForType(app, "t:$id", "SHOP_REQUEST"))
        assertTrue(RateLimiter.allowForType(app, "h:$id", "player_action"))
        assertFalse(RateLimiter.allow(app, key))
    }

    @Test
    fun sdkMessageParserRejections() {
        // Returns the failure message of a parse, or null when parsing succeeds.
        fun error(json: String) = SdkMessageParser.parse(json).exceptionOrNull()?.message
        val ok = """{"type":"ACK","payload":{},"timestamp":5,"sessionId":"s"}"""
        assertEquals("ACK", SdkMessageParser.parse(ok).getOrThrow().type)
        // A JSON array is rejected because it is not an object.
        assertEquals("invalid_json_object", error("[1]"))
        assertEquals("payload_missing", error("""{"type":"ACK","timestamp":5,"sessionId":"s"}"""))
        // A sessionId that is present but null is "session_id_invalid", while a missing payload
        // key is "payload_missing".
        assertEquals("session_id_invalid", error("""{"type":"ACK","payload":{},"timestamp":5,"sessionId":null}"""))
        // The type must be one the parser accepts: "ACK" passes and "PING" does not.
        assertEquals("type_invalid", error(ok.replace("ACK", "PING")))
        // A zero timestamp and an empty sessionId together give both codes, comma-joined in this
        // order. The parser therefore collects errors instead of stopping at the first.
        assertEquals("session_id_required,timestamp_required", error(ok.replace("5", "0").replace("\"s\"", "\"\"")))
        // A payload key present with null is "payload_required", unlike an absent key.
        assertEquals("payload_required", error(ok.replace("{}", "null")))
        // A string payload of 600,000 two-byte characters is refused as too large.
        assertEquals("payload_too_large", error(ok.replace("{}", "\"${"é".repeat(600_000)}\"")))
    }

    @Test
    fun normalizeMessageTypeAndDeepLinks() {
        // Normalisation trims surrounding spaces and upper-cases any case, so a blank input
        // becomes the empty string.
        assertEquals("SESSION_JOIN", SDKGateway.normalizeMessageType(" session_join "))
        assertEquals("SESSION_JOIN", SDKGateway.normalizeMessageType("Session_Join"))
        assertEquals("CUSTOM_EVENT", SDKGateway.normalizeMessageType("custom_event"))
        assertEquals("", SDKGateway.normalizeMessageType("  "))

        fun parse(url: String) = DeepLinkHandler.parse(Uri.parse(url))
        assertEquals(DeepLink.Session("42"), parse("https://ellevik.app/session/42"))
        assertEquals(DeepLink.Invite("t1"), parse("https://www.ellevik.app/invite?token=t1"))
        assertEquals(DeepLink.Profile("u7"), parse("https://ellevik.app/profile/u7"))
        assertEquals(DeepLink.Liveshop("chess"), parse("https://ellevik.app/liveshop?q=chess"))
        assertEquals(DeepLink.Liveshop(null), parse("https://ellevik.app/liveshop"))
        // A missing id or token, an unknown path, the bare root and other hosts all parse to null.
        // That includes a host that merely ends with the app's domain name.
        for (ignored in listOf("https://ellevik.app/invite", "https://ellevik.app/session", "https://ellevik.app/",
            "https://ellevik.app/other/1", "https://notellevik.app/session/1", "https://evil.com/session/1")) {
            assertNull(ignored, parse(ignored))
        }
    }

    @Test
    fun structuredLoggerLineFormat() {
        val tag = "T$id"
        // linkedMapOf keeps insertion order, so the data part prints as {a=1,b=null}.
        StructuredLogger.w(tag, "hi", linkedMapOf("a" to 1, "b" to null), RuntimeException("boom"))
        StructuredLogger.i(tag, "plain")
        StructuredLogger.e(tag, "quiet", emptyMap(), RuntimeException())
        // No tag appears in the message. Data and error parts are appended only for a non-empty
        // map and for a throwable that has a message.
        assertEquals(
            listOf("message=hi data={a=1,b=null} error=boom", "message=plain", "message=quiet"),
            ShadowLog.getLogsForTag(tag).map { it.msg })
    }

    @Test
    fun commandQueueRunsByPriorityRetriesAndAudits() = runBlocking {
        // Records the order in which handlers complete.
        val ran = mutableListOf<String>()
        val gate = CompletableDeferred<Unit>()
        var flakyCalls = 0
        // Each handler validates every body. After run returns, it records its name and returns
        // success, so a throw from run leaves the name unrecorded.
        fun handler(name: String, run: suspend () -> Unit) = name to object : CommandHandler {
            override val type = name
            override suspend fun validate(body: JsonObject) = Result.success(Unit)
            override suspend fun execute(context: Context, body: JsonObject): Result<CommandResult> {
                run(); ran += name
                return Result.success(CommandResult(true, "OK", name, null))
            }
        }
        // The router has five handlers. "block" waits on gate, "flaky" throws on its first two
        // calls and succeeds on the third, and "broken" always throws.
        val router = CommandRouter(mapOf(
            handler("block") { gate.await() },
            handler("low") {}, handler("high") {},
            handler("flaky") { if (++flakyCalls < 3) error("down") },
            handler("broken") { error("always") },
        ), CommandLogger, ErrorHandler())
        val queue = CommandQueue(router)
        fun item(type: String, priority: Int) = QueueItem(priority, CommandEnvelope(type, JsonObject(emptyMap()), requestId = "q$id"), "pkg")

        // "block" is enqueued first and suspends on the gate. On runBlocking's single thread,
        // yield lets it reach that point before the others are enqueued.
        val first = launch { queue.enqueue(app, item("block", 1)) }
        yield()
        // "low" (priority 10) and "high" (priority 90) wait behind "block". Once the gate opens,
        // the higher number runs first, giving block, high, low.
        val rest = listOf(item("low", 10), item("high", 90)).map { launch { queue.enqueue(app, it) } }
        yield()
        gate.complete(Unit)
        (rest + first).forEach { it.join() }
        assertEquals(listOf("block", "high", "low"), ran)

        // "flaky" succeeds on its third attempt, while "broken" fails all three.
        queue.enqueue(app, item("flaky", 50))
        queue.enqueue(app, item("broken", 50))
        // Audit documents are read back by request id and keyed by type. The map's five entries
        // match the five types enqueued, and flaky's retries appear as an attempts count on its
        // one entry.
        val audits = FirebaseFirestore.getInstance().collection("gateway_audit").whereEqualTo("requestId", "q$id")
            .get().result.documents.associateBy { it.getString("type") }
        assertEquals(listOf("success", 3L), audits.getValue("flaky").let { listOf(it.getString("status"), it.get("attempts")) })
        // "broken" ends as "failed" after 3 attempts with code "E_PROCESS".
        assertEquals(listOf("failed", 3L, "E_PROCESS"), audits.getValue("broken").let { listOf(it.getString("status"), it.get("attempts"), it.getString("code")) })
        assertEquals(5, audits.size)
    }
}
