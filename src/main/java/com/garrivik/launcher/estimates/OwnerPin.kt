package com.garrivik.launcher.estimates

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Owner PIN for the launcher.
 *
 * It is stored as a salted PBKDF2 hash, never the PIN itself.
 */
class OwnerPin(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("owner_pin", Context.MODE_PRIVATE)

    fun isSet(): Boolean = prefs.contains("hash")

    fun set(pin: String) {
        // A fresh 16-byte salt each time, so the same PIN never gives the same stored hash twice.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        prefs.edit()
            .putString("salt", salt.toHex())
            .putString("hash", hash(pin, salt).toHex())
            .apply()
    }

    fun check(pin: String): Boolean {
        val salt = prefs.getString("salt", null)?.fromHex() ?: return false
        val want = prefs.getString("hash", null) ?: return false
        // The entered PIN is hashed with the stored salt and compared as hex; no stored salt or
        // hash means no PIN passes.
        return hash(pin, salt).toHex() == want
    }

    /**
     * Key length 256 bits gives a 32-byte hash, stored as 64 hex characters.
     */
    private fun hash(pin: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pin.toCharArray(), salt, 120_000, 256))
            .encoded

    companion object {
        /** The message to show for an unacceptable PIN; null means it is
         *  acceptable. */
        fun problem(pin: String): String? {
            // Length is checked before content, so "12a" gets the length message rather than
            // "Digits only."
            if (pin.length !in 4..8) return "Use four to eight digits."
            if (!pin.all { it.isDigit() }) return "Digits only."
            return null
        }
    }
}
