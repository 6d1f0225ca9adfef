/*
 * Keeps the most recent errors, at most MAX of them, as one JSON array string in private shared
 * preferences. ErrorBroadcaster appends to it through record, and read returns the whole array.
 */
package com.ellevik.sdk

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object ErrorStore {
    private const val PREF = "ellevik_error_store"
    private const val KEY = "errors"
    private const val MAX = 100

    fun record(context: Context, ts: Long, code: String, message: String, details: Map<String, Any?>) {
        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // When the key is unset, this parses "[]", so the first record starts from an empty array.
        val arr = JSONArray(prefs.getString(KEY, "[]"))
        val entry = JSONObject()
            .put("timestamp", ts)
            .put("code", code)
            .put("message", message)
            .put("details", JSONObject(details))
        val list = mutableListOf<JSONObject>()
        // Copying only JSON objects drops any other element the stored array might hold.
        for (i in 0 until arr.length()) {
            arr.optJSONObject(i)?.let { list.add(it) }
        }
        list.add(entry)
        // The oldest entries go first: a list of 101 entries keeps entries 2 through 101.
        val trimmed = if (list.size > MAX) list.takeLast(MAX) else list
        val out = JSONArray()
        trimmed.forEach { out.put(it) }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString(KEY, out.toString()).apply()
    }

    fun read(context: Context): JSONArray {
        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        return JSONArray(prefs.getString(KEY, "[]"))
    }
}
