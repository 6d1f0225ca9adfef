/*
 * Receives command broadcasts from other apps, checks the sender against an allow list and a
 * per-sender rate limit, then turns the intent into a JSON body that can take up to three paths.
 * Collaboration types are relayed to the live app and, when a session id can be found, published
 * through a Firestore relay. A parsed envelope whose normalized type the gateway accepts is routed
 * to SDKGateway with ids taken from the body or extras, and every parsed envelope is queued with a
 * priority on a background coroutine. A missing, rejected or rate-limited sender, or an
 * unparseable payload, produces an error broadcast and stops processing.
 */
package com.ellevik.app.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.ellevik.config.AppConfig
import com.ellevik.data.sdk.AllowedSenders
import com.ellevik.gateway.CommandHandler
import com.ellevik.gateway.CommandLogger
import com.ellevik.gateway.CommandParser
import com.ellevik.gateway.CommandQueue
import com.ellevik.gateway.CommandRouter
import com.ellevik.gateway.ErrorHandler
import com.ellevik.gateway.QueueItem
import com.ellevik.gateway.handlers.PlayerActionHandler
import com.ellevik.gateway.handlers.SessionJoinHandler
import com.ellevik.gateway.handlers.SessionLeaveHandler
import com.ellevik.gateway.handlers.ShopRequestHandler
import com.ellevik.network.SocketManager
import com.ellevik.network.SocketManagerEntryPoint
import com.ellevik.sdk.ErrorBroadcaster
import com.ellevik.sdk.RateLimiter
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.doubleOrNull
import android.os.Bundle
import org.json.JSONObject

class SDKReceiver : BroadcastReceiver() {
  /**
   * The SupervisorJob keeps one failed enqueue coroutine from cancelling the scope for later
   * launches.
   */
  private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
  /**
   * Handlers are keyed by their own type, and if two share a type, associateBy keeps the last one.
   */
  private val router by lazy {
    val handlers = listOf<CommandHandler>(
      SessionJoinHandler(),
      SessionLeaveHandler(),
      PlayerActionHandler(),
      ShopRequestHandler()
    ).associateBy { it.type }

    CommandRouter(handlers, CommandLogger, ErrorHandler())
  }
  private val queue by lazy { CommandQueue(router) }

  override fun onReceive(context: Context, intent: Intent) {
    // Broadcasts with any other action are dropped without an error broadcast.
    if (intent.action != "com.ellevik.sdk.SEND_DATA") return

    // Sender is taken from the explicit extras first, then from the intent's target. From Android 14
    // on, that claim must be the package the system names for the sender that shares its identity.
    val sender = (intent.getStringExtra("liveplug_sender")?.takeIf { it.isNotBlank() }
      ?: intent.getStringExtra("fromApp")?.takeIf { it.isNotBlank() }
      ?: intent.getPackage()?.takeIf { it.isNotBlank() }
      ?: intent.component?.packageName?.takeIf { it.isNotBlank() }
      ?: "").takeIf { Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || it == sentFromPackage }.orEmpty()
    // A blank sender means no source gave a non-blank name, or, on Android 14 and later, the
    // claimed name did not match sentFromPackage.
    if (sender.isBlank()) {
      ErrorBroadcaster.send(context, "E_SENDER", "sender_missing", emptyMap())
      return
    }

    if (!AllowedSenders.isAllowed(context, sender)) {
      ErrorBroadcaster.send(context, "E_AUTH", "sender_rejected", mapOf("package" to sender))
      return
    }

    if (!RateLimiter.allow(context, "gateway:$sender")) {
      ErrorBroadcaster.send(context, "E_RATE", "rate_limited", mapOf("package" to sender))
      return
    }

    val rawType = intent.getStringExtra("type")
    // The body comes from the "body" extra, then from "data", then from the remaining extras. It
    // stays null when there are no usable extras.
    val body = intent.getStringExtra("body")
      ?: intent.getStringExtra("data")
      ?: buildBodyFromExtras(intent, rawType)
    // This relay does not return, so collaboration types still go through the parser, the gateway
    // check and the queue below.
    if (rawType == "collab_presence" || rawType == "collab_chat") {
      val bodyStr = body ?: "{}"
      LiveAppDataRelay.sendToLiveApp(
        context,
        sender,
        rawType,
        bodyStr,
        sender,
      )
      var sid =
        intent.getStringExtra("sessionId")
          ?: intent.getStringExtra("session_id")
          ?: ""
      // The extras win here. Only when they lack a session id is the top-level JSON body read, and
      // malformed JSON yields "".
      if (sid.isBlank() && !body.isNullOrBlank()) {
        sid = runCatching {
          // optString gives "" for an absent key, which is what lets ifBlank fall through to the
          // snake_case key.
          JSONObject(body).optString("sessionId").ifBlank { JSONObject(body).optString("session_id") }
        }.getOrElse { "" }
      }
      val uid = FirebaseAuth.getInstance().currentUser?.uid.orEmpty()
      Log.i(
        TAG,
        "collab_relay type=$rawType sid=$sid uid=$uid pkg=$sender",
      )
      // Peer fanout needs a session id. A publish failure is logged and swallowed so the broadcast
      // is still parsed and queued.
      if (sid.isNotBlank()) {
        runCatching {
          tmpCollabRelay(context).publish(
            sessionId = sid,
            type = rawType,
            targetPackage = sender,
            fromApp = sender,
            userId = uid.takeIf { it.isNotBlank() },
            bodyJson = bodyStr,
          )
        }.onFailure { t ->
          Log.e(TAG, "collab_relay tmp_fs failed: ${t.message}", t)
        }
      } else {
        Log.w(TAG, "collab_relay missing sessionId — peer fanout skipped")
      }
    }

    val result = CommandParser.parse(rawType, body)
    // The return inside this inline lambda leaves onReceive itself, so nothing below runs for an
    // invalid payload.
    result.onFailure {
      CommandLogger.error("Gateway", "E_JSON", "invalid", mapOf("sender" to sender))
      ErrorBroadcaster.send(context, "E_JSON", "payload_invalid", mapOf("package" to sender))
      return
    }

    val rawEnvelope = result.getOrThrow()
    // Only the queued envelope gets the router's lowercase type, and the gateway path below still
    // uses the raw envelope type.
    val envelope = rawEnvelope.copy(type = normalizeCommandTypeForRouter(rawEnvelope.type))
    val socket = socketManager(context)
    // connect is called on every broadcast that gets this far, with the configured socket URL.
    socket.connect(AppConfig.socketUrl)
    val gateway = SDKGateway.getInstance(context, FirebaseFirestore.getInstance(), socket)
    val normalizedGatewayType = SDKGateway.normalizeMessageType(rawEnvelope.type)
    val appId =
      intent.getStringExtra("appId")?.takeIf { it.isNotBlank() }
        ?: readStringField(rawEnvelope.body, "appId", "app_id").takeIf { it.isNotBlank() }
    if (gateway.isGatewayType(normalizedGatewayType)) {
      // Unlike the collaboration path, body fields take precedence over the sessionId and
      // session_id extras here.
      val sessionId =
        readStringField(rawEnvelope.body, "sessionId", "session_id")
          .ifBlank { intent.getStringExtra("sessionId").orEmpty() }
          .ifBlank { intent.getStringExtra("session_id").orEmpty() }
      val userId =
        readStringField(rawEnvelope.body, "userId", "user_id")
          .ifBlank { intent.getStringExtra("userId").orEmpty() }
          .ifBlank { intent.getStringExtra("user_id").orEmpty() }
      val payload = buildGatewayPayload(rawEnvelope.body)
      // The timestamp falls back to the current time. The request id comes from the envelope, then
      // from the body's requestId or request_id.
      gateway.routeMessage(
        sender,
        normalizedGatewayType,
        rawEnvelope.timestamp ?: System.currentTimeMillis(),
        sessionId,
        userId,
        payload,
        rawEnvelope.requestId ?: readStringField(rawEnvelope.body, "requestId", "request_id").takeIf { it.isNotBlank() },
        appId
      )
    }

    // An explicit priority in the envelope wins. Otherwise the normalized type picks one, e.g.
    // "player_action" gets 100 and any unlisted type gets 50.
    val priority = envelope.priority
      ?: when (envelope.type) {
        "player_action" -> 100
        "shop_request" -> 60
        "session_join" -> 80
        "session_leave" -> 70
        else -> 50
      }

    scope.launch {
      queue.enqueue(context, QueueItem(priority, envelope, sender))
    }
  }

  /**
   * The four known gateway names map to the router's handler keys. Any other type is lowercased as
   * given, so "Foo_Bar" becomes "foo_bar".
   */
  private fun normalizeCommandTypeForRouter(type: String): String {
    return when (SDKGateway.normalizeMessageType(type)) {
      "SESSION_JOIN" -> "session_join"
      "SESSION_LEAVE" -> "session_leave"
      "PLAYER_ACTION" -> "player_action"
      "SHOP_REQUEST" -> "shop_request"
      else -> type.lowercase()
    }
  }

  /**
   * Builds a JSON object string from every extra not in reservedIntentKeys. Keys such as sessionId
   * therefore stay in the body.
   */
  private fun buildBodyFromExtras(intent: Intent, rawType: String?): String? {
    val extras = intent.extras ?: return null
    if (extras.isEmpty) return null

    val content = buildMap<String, JsonElement> {
      for (key in extras.keySet()) {
        if (key !in reservedIntentKeys) {
          toJsonElement(extras.get(key))?.let { put(key, it) }
        }
      }
    }
    // Returns null when every extra was reserved, so the parser receives no body.
    if (content.isEmpty()) return null

    val normalizedType = rawType?.let(SDKGateway::normalizeMessageType).orEmpty()
    // A PLAYER_ACTION without "action" gets a copy of "payload" under that key, e.g.
    // payload="jump" yields {"payload":"jump","action":"jump"}.
    val safeContent = if (normalizedType == "PLAYER_ACTION" && !content.containsKey("action")) {
      val payload = content["payload"]
      if (payload != null) content + ("action" to payload) else content
    } else {
      content
    }

    return buildJsonObject {
      for ((key, value) in safeContent) {
        put(key, value)
      }
    }.toString()
  }

  /**
   * Returns the first non-blank primitive content among the keys, in the order given. Objects,
   * arrays and JSON null count as missing, and the result is "" when none match.
   */
  private fun readStringField(body: JsonObject, vararg keys: String): String {
    for (key in keys) {
      val value = (body[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
      if (value.isNotBlank()) return value
    }
    return ""
  }

  /**
   * Flattens an object "payload" into the map first. Top-level non-metadata keys then overwrite on
   * a clash, so {"payload":{"x":1},"x":2} gives x=2.
   */
  private fun buildGatewayPayload(body: JsonObject): Map<String, Any> {
    val result = linkedMapOf<String, Any>()
    body["payload"]?.let { payload ->
      val payloadValue = jsonElementToAny(payload)
      // A payload that is not a JSON object adds nothing.
      if (payloadValue is Map<*, *>) {
        payloadValue.forEach { (key, value) ->
          if (key is String && value != null) {
            result[key] = value
          }
        }
      }
    }
    for ((key, value) in body) {
      if (key in gatewayMetadataKeys || key == "payload") continue
      val converted = jsonElementToAny(value) ?: continue
      result[key] = converted
    }
    return result
  }

  private fun jsonElementToAny(element: JsonElement): Any? {
    // Null maps to null, which every caller drops rather than storing.
    if (element == JsonNull) return null
    return when (element) {
      is JsonPrimitive -> if (element.isString) {
        element.content
      } else {
        // An unquoted primitive becomes Boolean, then Long, then Double, so 3 gives Long 3 and 3.5
        // gives Double 3.5.
        element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull ?: element.content
      }
      is JsonObject -> buildMap<String, Any> {
        for ((key, value) in element) {
          jsonElementToAny(value)?.let { put(key, it) }
        }
      }
      is JsonArray -> element.mapNotNull { jsonElementToAny(it) }
      else -> null
    }
  }

  /**
   * Converts a Bundle value to JSON, recursing into nested Bundles, Maps and Lists. Non-String map
   * keys are skipped, and null list items become JsonNull.
   */
  private fun toJsonElement(value: Any?): JsonElement? {
    return when (value) {
      null -> JsonNull
      is String -> JsonPrimitive(value)
      is Boolean -> JsonPrimitive(value)
      is Int -> JsonPrimitive(value)
      is Long -> JsonPrimitive(value)
      is Double -> JsonPrimitive(value)
      is Float -> JsonPrimitive(value)
      is Number -> JsonPrimitive(value.toDouble())
      is Bundle -> buildJsonObject {
        for (key in value.keySet()) {
          toJsonElement(value.get(key))?.let { put(key, it) }
        }
      }
      is Map<*, *> -> buildJsonObject {
        for ((key, nested) in value) {
          if (key is String) toJsonElement(nested)?.let { put(key, it) }
        }
      }
      is List<*> -> JsonArray(value.map { toJsonElement(it) ?: JsonNull })
      else -> runCatching { json.parseToJsonElement(value.toString()) }.getOrElse { JsonPrimitive(value.toString()) }
    }
  }

  companion object {
    private const val TAG = "ELLEVIK_COLLAB"
    /**
     * Used only by the fallback parse of unknown extra values above.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; explicitNulls = false }
    /**
     * These extras carry the type, the body and the sender claim, so they are never copied into a
     * built body.
     */
    private val reservedIntentKeys = setOf(
      "type",
      "body",
      "data",
      "liveplug_sender",
      "fromApp"
    )
    /**
     * These keys travel to routeMessage as separate arguments, so they are kept out of the gateway
     * payload map.
     */
    private val gatewayMetadataKeys = setOf(
      "type",
      "sessionId", "session_id",
      "userId", "user_id",
      "timestamp", "priority",
      "requestId", "request_id"
    )

    /**
     * A receiver is not an injection target, so the Hilt entry point on the application context
     * supplies the SocketManager.
     */
    private fun socketManager(context: Context): SocketManager {
      val appContext = context.applicationContext
      return EntryPointAccessors.fromApplication(
        appContext,
        SocketManagerEntryPoint::class.java
      ).socketManager()
    }

    private fun tmpCollabRelay(context: Context): TmpCollabFirestoreRelay {
      val appContext = context.applicationContext
      return EntryPointAccessors.fromApplication(
        appContext,
        TmpCollabFirestoreRelayEntryPoint::class.java,
      ).tmpCollabFirestoreRelay()
    }
  }
}
