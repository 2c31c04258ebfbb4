package com.garrivik.launcher.relay

import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.hybrid.HpkeParameters
import com.google.crypto.tink.hybrid.HpkePrivateKey
import com.google.crypto.tink.hybrid.HpkePublicKey
import com.google.crypto.tink.hybrid.internal.HpkeDecrypt
import com.google.crypto.tink.hybrid.internal.HpkeEncrypt
import com.google.crypto.tink.subtle.Ed25519Sign
import com.google.crypto.tink.subtle.Ed25519Verify
import com.google.crypto.tink.subtle.X25519
import com.google.crypto.tink.util.Bytes
import com.google.crypto.tink.util.SecretBytes
import java.util.Base64

/**
 * Relay package crypto.
 *
 * Encryption is Tink's RFC 9180 HPKE (DHKEM(X25519, HKDF-SHA256) + HKDF-SHA256 +
 * AES-256-GCM), with the metadata label as Tink's contextInfo (the HPKE info; the
 * associated data is empty). Inside the box the content is prefixed with the sender's
 * Ed25519 signature over label + content.
 */
object Seal {

    private val params: HpkeParameters = HpkeParameters.builder()
        .setVariant(HpkeParameters.Variant.NO_PREFIX)
        .setKemId(HpkeParameters.KemId.DHKEM_X25519_HKDF_SHA256)
        .setKdfId(HpkeParameters.KdfId.HKDF_SHA256)
        .setAeadId(HpkeParameters.AeadId.AES_256_GCM)
        .build()

    /** Standard base64. */
    fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)

    /**
     * Surrounding whitespace is trimmed before decoding; other invalid input throws
     * IllegalArgumentException.
     */
    fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s.trim())

    /** The device's signing (Ed25519) and box (X25519) keys. */
    class DeviceKeys(
        private val signSeed: ByteArray,   // Ed25519
        private val openKey: ByteArray,    // X25519
    ) {
        val signPub = Ed25519Sign.KeyPair.newKeyPairFromSeed(signSeed).publicKey
        val boxPub = X25519.publicFromPrivate(openKey)

        val signPubB64: String get() = b64(signPub)
        val boxPubB64: String get() = b64(boxPub)

        /** The private halves, signing seed first. */
        fun secretBytes(): ByteArray = signSeed + openKey

        internal fun sign(data: ByteArray): ByteArray = Ed25519Sign(signSeed).sign(data)

        internal fun openKey(): ByteArray = openKey

        companion object {
            fun generate() = DeviceKeys(
                Ed25519Sign.KeyPair.newKeyPair().privateKey,
                X25519.generatePrivateKey(),
            )

            /** From [secretBytes]; seeds back the public halves. */
            fun fromSecret(b: ByteArray): DeviceKeys {
                // Exactly 64 bytes: the 32-byte Ed25519 seed followed by the 32-byte X25519
                // private key, matching secretBytes.
                require(b.size == 32 + 32) { "The relay keys are damaged." }
                return DeviceKeys(b.copyOfRange(0, 32), b.copyOfRange(32, 64))
            }
        }
    }

    /** What a package is bound to. */
    data class Meta(val kind: String, val shop: String, val from: String, val to: String, val seq: Long) {
        /** The exact signed/bound bytes: version + the five fields, `|`-joined. */
        fun label(): ByteArray = "decima-relay v1|$kind|$shop|$from|$to|$seq".toByteArray()
    }

    /** Seal [content] for the device holding [toBoxPub]. -> the base64 body. */
    fun seal(keys: DeviceKeys, toBoxPub: String, meta: Meta, content: ByteArray): String {
        val label = meta.label()
        // The signature covers the label too, so content signed for one kind, shop, recipient or
        // seq cannot be replayed under another.
        val inner = keys.sign(label + content) + content                 // sig ‖ content
        val public =
            HpkePublicKey.create(params, Bytes.copyFrom(unb64(toBoxPub)), null)
        return b64(HpkeEncrypt.create(public).encrypt(inner, label))
    }

    /** Open a package into [content], verifying sender ([fromSignPub]) and binding. */
    fun open(keys: DeviceKeys, fromSignPub: String, meta: Meta, body: String): ByteArray {
        val label = meta.label()
        val public =
            HpkePublicKey.create(params, Bytes.copyFrom(keys.boxPub), null)
        // The recipient's public key is rebuilt from its own private key, as HPKE needs the pair
        // to open.
        val private = HpkePrivateKey.create(
            public, SecretBytes.copyFrom(keys.openKey(), InsecureSecretKeyAccess.get()),
        )
        // Any decryption failure is reported the same way, so the cause is not revealed to the
        // caller.
        val inner = try {
            HpkeDecrypt.create(private).decrypt(unb64(body), label)
        } catch (_: Throwable) {
            // Wrong key, a swapped copy, or different kind/shop/sender/recipient/seq in the label.
            throw SecurityException("The package was not sealed for this phone, or was changed on the way.")
        }
        // An Ed25519 signature is always 64 bytes; anything shorter cannot hold one, and exactly
        // 64 means empty content.
        if (inner.size < 64) throw SecurityException("The package is damaged.")
        val sig = inner.copyOfRange(0, 64)
        val content = inner.copyOfRange(64, inner.size)
        try {
            // Verification uses the sender key supplied by the caller, not anything inside the
            // package, so a valid box from another device still fails here.
            Ed25519Verify(unb64(fromSignPub)).verify(sig, label + content)
        } catch (_: Throwable) {
            throw SecurityException("The package's signature does not match its sender.")
        }
        return content
    }
}
