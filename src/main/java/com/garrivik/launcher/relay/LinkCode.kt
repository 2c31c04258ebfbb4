package com.garrivik.launcher.relay

import org.json.JSONObject

/**
 * The hand-off from the till to the phone. It carries what the phone needs to
 * reach the relay and read the one shop's copies: where the relay is and its
 * public key, which shop, the link token, and the till's public keys.
 *
 * Corrupt input reads as a Kotlin Result failure with a line a manager can act
 * on, never an exception, so pasting the wrong thing is a gentle message.
 */
data class LinkCode(
    val relayUrl: String,
    val relayKey: String,
    val shopId: String,
    val shopName: String,
    val token: String,
    val tillId: String,
    val tillSignPub: String,
    val tillBoxPub: String,
) {
    companion object {
        const val KIND = "decima.relay-link"

        // Reads the text of a link code; a missing text reads as not a link code.
        fun parse(text: String?): Result<LinkCode> = runCatching {
            // A null or empty text fails to parse as JSON, so it gets the same message as a code
            // of the wrong kind.
            val root = runCatching { JSONObject(text ?: "") }.getOrElse {
                error("That is not a link code. At the till: Settings, Phones and pulse, Link a phone.")
            }
            // optString gives "" for a missing field, so a missing kind fails this check like a
            // wrong one.
            if (root.optString("k") != KIND) {
                error("That is not a link code. At the till: Settings, Phones and pulse, Link a phone.")
            }
            // A missing "v" reads as 0, so it gets the version message.
            if (root.optInt("v") != 1) {
                error("This code is from a different version of Decima POS. Update both, then try again.")
            }
            val till = root.optJSONObject("t") ?: error("The code is incomplete. Show a new one at the till.")
            // Every error() throw in this block is caught by the outer runCatching and returned as
            // a failure carrying its message.
            LinkCode(
                relayUrl = root.optString("u").trimEnd('/'),
                relayKey = root.optString("a"),
                shopId = root.optString("s"),
                shopName = root.optString("n").ifBlank { "The shop" },
                token = root.optString("c"),
                tillId = till.optString("id"),
                tillSignPub = till.optString("sp"),
                tillBoxPub = till.optString("bp"),
            ).also { code ->
                if (!code.relayUrl.startsWith("https://") || !code.relayKey.startsWith("sb_publishable_")) {
                    error("The code does not point at the Decima relay. Show a new one at the till.")
                }
                // The shop name is left out because a blank name has already become "The shop".
                if (listOf(code.shopId, code.token, code.tillId, code.tillSignPub, code.tillBoxPub).any { it.isBlank() }) {
                    error("The code is incomplete. Show a new one at the till.")
                }
            }
        }
    }
}
