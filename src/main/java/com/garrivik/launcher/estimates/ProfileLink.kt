package com.garrivik.launcher.estimates

import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Device-to-device customer-profile sharing. The phone scans a small code from the till's
 * screen and pulls the profile over the shop's own Wi-Fi.
 *
 * The code is a short, versioned envelope (`decima.profile-link` v1). It carries a list of
 * candidate http URLs; the phone tries each in turn and keeps the first that answers, then
 * verifies it against the embedded SHA-256 so substituted content is never used.
 */
object ProfileLink {
    /** Kind marker proving "this is the Decima POS till code". */
    const val KIND = "decima.profile-link"

    /** The decoded handshake: where to fetch, what to expect, and for whom. */
    data class Code(val urls: List<String>, val sha256: String, val business: String?)

    /**
     * Decodes the JSON code carried by the scanned QR. Strict about the kind and version,
     * keeps only http URLs, and requires a 64-character hash.
     */
    fun parse(text: String?): Result<Code> = runCatching {
        /**
         * A null or malformed text fails here with the same message as a wrong kind.
         */
        val json = runCatching { JSONObject(text.orEmpty()) }
            .getOrElse {
                throw IllegalStateException(
                    "That is not the code from Decima POS. At the till: Estimates, Copy profile for the phone.",
                )
            }

        check(json.optString("k") == KIND) {
            "That is not the code from Decima POS. At the till: Estimates, Copy profile for the phone."
        }
        check(json.optInt("v") == 1) {
            "This code is from a different version of Decima POS. Update both, then try again."
        }

        val urls = json.optJSONArray("u")?.let { array ->
            List(array.length()) { array.getString(it) }
        }.orEmpty().filter { it.startsWith("http://") }
        val sha = json.optString("h").lowercase()
        /**
         * The hash is lower-cased above so it compares equal to the lower-case hex from sha256;
         * its length is checked but its characters are not.
         */
        check(urls.isNotEmpty() && sha.length == 64) {
            "The code is incomplete. Show it again at the till."
        }

        /**
         * A missing or empty "b" becomes null.
         */
        Code(urls, sha, json.optString("b").ifEmpty { null })
    }

    /**
     * Pulls the profile JSON from the first candidate that answers, and keeps it only if it
     * matches the SHA-256 the till stamped onto the code.
     *
     * Every request is bounded (4s connect, 15s read). Expiry and other failures are
     * reported as plain messages with the next step.
     */
    fun fetch(code: Code): Result<String> = runCatching {
        var lastError: String? = null
        for (target in code.urls) {
            val attempt = runCatching {
                val connection = (URL(target).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 4_000
                    readTimeout = 15_000
                }
                try {
                    when (connection.responseCode) {
                        200 -> connection.inputStream.use { it.readBytes() }
                        410 -> throw IllegalStateException(
                            "The code has lapsed. Show a new one at the till.",
                        )
                        else -> throw IllegalStateException(
                            "The till did not hand the profile over (${connection.responseCode})" +
                                ". Show a new code at the till.",
                        )
                    }
                } finally {
                    connection.disconnect()
                }
            }
            // Only the most recent failure is remembered, so an earlier 410 is overwritten by a
            // later connection error.
            attempt.exceptionOrNull()?.let { lastError = it.message }
            val bytes = attempt.getOrNull() ?: continue
            // The first URL that answers decides the outcome: a hash mismatch fails the whole
            // fetch instead of trying the remaining candidates.
            if (code.sha256 != sha256(bytes)) {
                throw IllegalStateException(
                    "What arrived is not what the till showed, so it was not used. " +
                        "Show a new code at the till and scan again.",
                )
            }
            // Decoded with the platform default charset; the hash was already checked on the raw
            // bytes, so decoding never affects verification.
            return@runCatching String(bytes)
        }
        // Reached only when no candidate returned 200. A lapsed or refused message from the last
        // failing URL is kept; any other error, such as a timeout or refused connection, becomes
        // the Wi-Fi hint.
        throw IllegalStateException(
            lastError?.takeIf { "lapsed" in it || "hand the profile" in it }
                ?: "The phone could not reach the till. Both must be on the shop's Wi-Fi; " +
                    "then show a new code and scan again.",
        )
    }

    /** SHA-256 of the raw fetched bytes, lower-case hex, for byte-level comparison. */
    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
