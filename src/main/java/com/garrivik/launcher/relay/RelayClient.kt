package com.garrivik.launcher.relay

import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Client for the relay's database surface. The phone signs in with its stored
 * refresh token, or signs up when it has none; each new refresh token is handed
 * to [saveRefresh], and the access token is kept until shortly before it expires.
 */
class RelayClient(
    private val url: String,
    private val key: String,
    refresh: String?,
    private val saveRefresh: (refresh: String, user: String?) -> Unit,
) {
    /** A named, user-readable relay refusal. */
    class Refused(message: String) : Exception(message)

    private var access: String? = null
    private var accessUntil = 0L
    private var refresh: String? = refresh

    /** -> (status, body). */
    private fun call(method: String, path: String, body: String?, token: String?): Pair<Int, String> {
        val conn = URL(url + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 10_000
            conn.readTimeout = 20_000
            conn.setRequestProperty("apikey", key)
            conn.setRequestProperty("Content-Type", "application/json")
            if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = conn.responseCode
            // Error statuses carry their body on errorStream; either stream can be null, which
            // yields an empty body.
            val text = (if (status >= 400) conn.errorStream else conn.inputStream)
                ?.use { it.readBytes().decodeToString() }
                .orEmpty()
            return status to text
        } catch (_: IOException) {
            throw Refused("The phone could not reach the Decima relay. Check the internet connection.")
        } finally {
            conn.disconnect()
        }
    }

    /** The relay's own reason, else status; for a named refusal. */
    private fun refusal(status: Int, body: String): Refused {
        // A non-JSON body falls back to the plain status message instead of failing.
        val message = runCatching { JSONObject(body).let { it.optString("message").ifEmpty { it.optString("msg") } } }
            .getOrDefault("")
        return Refused(
            if (message.isBlank()) "The Decima relay refused the request ($status)."
            else "The Decima relay: $message",
        )
    }

    /** A valid access token; refreshes with the stored token, or signs up when there is none. */
    @Synchronized
    fun token(): String {
        // The cached token is reused only while the clock is before accessUntil, so a token is
        // never sent within its last minute.
        access?.let { if (System.currentTimeMillis() < accessUntil) return it }
        // A stored refresh token is always tried first; signup runs only when none is held, so a
        // rejected refresh throws rather than creating a new identity.
        val (status, text) = refresh?.let { stored ->
            call("POST", "/auth/v1/token?grant_type=refresh_token", JSONObject().put("refresh_token", stored).toString(), null)
        } ?: call("POST", "/auth/v1/signup", "{}", null)
        // Any status of 300 or above counts as a refusal here, redirects included.
        if (status >= 300) throw refusal(status, text)
        val data = JSONObject(text)
        val token = data.optString("access_token")
        if (token.isEmpty()) throw Refused("The Decima relay did not sign the phone in.")
        val newRefresh = data.optString("refresh_token")
        if (newRefresh.isEmpty()) throw Refused("The Decima relay did not sign the phone in.")
        // Both tokens are checked before any state changes, so a partial reply leaves the old
        // refresh token in place and unsaved.
        refresh = newRefresh
        // The new refresh token is persisted before access is cached; the user id may be null when
        // the reply has no user object.
        saveRefresh(newRefresh, data.optJSONObject("user")?.optString("id"))
        access = token
        // Renew a minute before the relay's expiry.
        accessUntil = System.currentTimeMillis() + (data.optLong("expires_in", 3600) - 60) * 1000
        return token
    }

    /** An rpc; returns the raw body. Throws on refusal. */
    fun rpc(name: String, args: JSONObject): String {
        val (status, text) = call("POST", "/rest/v1/rpc/$name", args.toString(), token())
        if (status >= 300) throw refusal(status, text)
        return text
    }

    /** A read. Throws on refusal. */
    fun get(path: String): JSONArray {
        val (status, text) = call("GET", path, null, token())
        if (status >= 300) throw refusal(status, text)
        // A blank success body reads as an empty array.
        return JSONArray(text.ifBlank { "[]" })
    }

    /** Delete matching rows. Throws on refusal. */
    fun delete(path: String) {
        val (status, text) = call("DELETE", path, null, token())
        if (status >= 300) throw refusal(status, text)
    }
}
