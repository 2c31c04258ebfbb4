// Stands in for the shop's till (Decima POS, the shop's point-of-sale program) as far as the
// phone sees it through the relay: it signs in to the relay, registers its own Ed25519 and X25519
// keys, shows a link code, sends pulse, profile and receipt packages sealed to the linked phone,
// collects and opens the phone's estimate and site packages and answers each with a receipt, and
// serves the business profile over plain http for the phone's profile code.
//
// Run by itself (the relay stand-in running, and this JVM trusting its certificate):
//   TillStub relay=https://127.0.0.1:8443 apikey=sb_publishable_stub shop=shop-1 name="Corner Shop"
//            [profile=FILE] [pulse=FILE] [receipt=FILE] [serve-profile=FILE] [http-host=127.0.0.1]
//            [refuse="REASON"] [every=10]
// It prints the link code, waits for a phone to claim it, sends the files given, then collects
// every few seconds, printing what the phone sent and answering it: taken, or refused for REASON.
package stubs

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
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class TillStub(
    val relayUrl: String,
    val apiKey: String,
    val shopId: String,
    val shopName: String,
    /** Where the profile server listens, and the host its code names. */
    private val httpHost: String = "127.0.0.1",
) : Closeable {

    /** The phone that claimed the till's latest link code. */
    data class Phone(val deviceId: String, val signPub: String, val boxPub: String, val label: String)

    /** One package from the phone, opened. */
    data class Package(val id: String, val kind: String, val seq: Long, val from: String, val content: String)

    private val hpke = HpkeParameters.builder()
        .setVariant(HpkeParameters.Variant.NO_PREFIX)
        .setKemId(HpkeParameters.KemId.DHKEM_X25519_HKDF_SHA256)
        .setKdfId(HpkeParameters.KdfId.HKDF_SHA256)
        .setAeadId(HpkeParameters.AeadId.AES_256_GCM)
        .build()

    private val sign = Ed25519Sign.KeyPair.newKeyPair()
    private val boxPrivate = X25519.generatePrivateKey()
    val signPub: String = b64(sign.publicKey)
    val boxPub: String = b64(X25519.publicFromPrivate(boxPrivate))

    private var access = ""
    private var refresh: String? = null
    private var accessUntil = 0L
    val deviceId: String

    private var seq = 0L
    private var receiptNo = 0
    private var linkToken: String? = null
    var phone: Phone? = null
        private set

    private var http: HttpServer? = null
    private val profiles = LinkedHashMap<String, ByteArray?>()   // path token -> body; null once lapsed

    init {
        deviceId = signIn()
        rpc("register_device", JSONObject().put("p_kind", "till").put("p_sign_pub", signPub)
            .put("p_box_pub", boxPub).put("p_label", "$shopName till"))
    }

    // --- Relay ---------------------------------------------------------------------------

    private fun call(method: String, path: String, body: String?, auth: Boolean): String {
        val conn = URL(relayUrl + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.setRequestProperty("apikey", apiKey)
            conn.setRequestProperty("Content-Type", "application/json")
            if (auth) conn.setRequestProperty("Authorization", "Bearer ${token()}")
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = conn.responseCode
            val text = (if (status >= 400) conn.errorStream else conn.inputStream)
                ?.use { it.readBytes().decodeToString() }.orEmpty()
            check(status < 300) { "The relay refused $method $path ($status): $text" }
            return text
        } finally {
            conn.disconnect()
        }
    }

    /** Signs up the first time, refreshes after; -> the user id. */
    private fun signIn(): String {
        val reply = JSONObject(refresh?.let {
            call("POST", "/auth/v1/token?grant_type=refresh_token", JSONObject().put("refresh_token", it).toString(), false)
        } ?: call("POST", "/auth/v1/signup", "{}", false))
        access = reply.getString("access_token")
        refresh = reply.getString("refresh_token")
        accessUntil = System.currentTimeMillis() + (reply.optLong("expires_in", 3600) - 60) * 1000
        return reply.getJSONObject("user").getString("id")
    }

    private fun token(): String {
        if (System.currentTimeMillis() >= accessUntil) signIn()
        return access
    }

    private fun rpc(name: String, args: JSONObject): String = call("POST", "/rest/v1/rpc/$name", args.toString(), true)

    // --- Linking -------------------------------------------------------------------------

    /** A fresh one-use link code: the JSON text the phone's scanner reads. */
    fun linkCode(): String {
        val token = JSONObject(rpc("mint_link", JSONObject().put("p_shop", shopId))).getString("token")
        linkToken = token
        return JSONObject()
            .put("k", "decima.relay-link").put("v", 1)
            .put("u", relayUrl).put("a", apiKey)
            .put("s", shopId).put("n", shopName).put("c", token)
            .put("t", JSONObject().put("id", deviceId).put("sp", signPub).put("bp", boxPub))
            .toString()
    }

    /** The phone that claimed the latest link code, once one has; asks the relay until then. */
    fun claimed(): Phone? {
        val token = linkToken ?: return phone
        val o = JSONArray(rpc("claimed_link", JSONObject().put("p_token", token))).optJSONObject(0) ?: return phone
        phone = Phone(o.getString("phone_device"), o.getString("sign_pub"), o.getString("box_pub"), o.optString("label"))
        linkToken = null
        return phone
    }

    // --- Packages ------------------------------------------------------------------------

    private fun label(kind: String, from: String, to: String, seq: Long) =
        "decima-relay v1|$kind|$shopId|$from|$to|$seq".toByteArray(Charsets.UTF_8)

    /** [content] sealed to the linked phone: std base64 of HPKE(sig ‖ content), label as context info. */
    fun seal(kind: String, seq: Long, content: String): String {
        val to = phone ?: error("No phone has claimed the link code yet.")
        val label = label(kind, deviceId, to.deviceId, seq)
        val bytes = content.toByteArray(Charsets.UTF_8)
        val inner = Ed25519Sign(sign.privateKey).sign(label + bytes) + bytes
        val key = HpkePublicKey.create(hpke, Bytes.copyFrom(unb64(to.boxPub)), null)
        return b64(HpkeEncrypt.create(key).encrypt(inner, label))
    }

    /** Sends [content] as a [kind] package ("pulse", "profile" or "receipt") to the linked phone. */
    fun send(kind: String, content: String, seq: Long = ++this.seq): Long {
        val to = phone ?: error("No phone has claimed the link code yet.")
        rpc("send_package", JSONObject().put("p_shop", shopId).put("p_to", to.deviceId).put("p_kind", kind)
            .put("p_seq", seq).put("p_body", seal(kind, seq, content)))
        return seq
    }

    private fun open(row: JSONObject, from: Phone): String {
        val kind = row.getString("kind")
        val label = label(kind, from.deviceId, deviceId, row.getLong("seq"))
        val public = HpkePublicKey.create(hpke, Bytes.copyFrom(X25519.publicFromPrivate(boxPrivate)), null)
        val private = HpkePrivateKey.create(public, SecretBytes.copyFrom(boxPrivate, InsecureSecretKeyAccess.get()))
        val inner = HpkeDecrypt.create(private).decrypt(unb64(row.getString("body")), label)
        val content = inner.copyOfRange(64, inner.size)
        Ed25519Verify(unb64(from.signPub)).verify(inner.copyOfRange(0, 64), label + content)
        return content.toString(Charsets.UTF_8)
    }

    /** Reads, opens and deletes every package waiting for the till; those that do not open
     *  from the linked phone are deleted unread. */
    fun collect(): List<Package> {
        val rows = JSONArray(call("GET", "/rest/v1/packages?select=id,shop_id,from_device,kind,seq,body&order=seq.asc", null, true))
        val out = ArrayList<Package>()
        for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            val from = phone?.takeIf { it.deviceId == row.optString("from_device") }
            if (from != null) {
                runCatching { open(row, from) }.getOrNull()?.let {
                    out += Package(row.getString("id"), row.getString("kind"), row.getLong("seq"), from.deviceId, it)
                }
            }
            call("DELETE", "/rest/v1/packages?id=eq.${row.getString("id")}", null, true)
        }
        return out
    }

    /** Answers an estimate or site note with a receipt: taken, or refused for [refuse]. -> the receipt sent. */
    fun answer(p: Package, refuse: String? = null): JSONObject {
        val o = JSONObject(p.content)
        val status = if (refuse == null) "taken" else "refused"
        val receipt = when (o.optString("kind")) {
            "decima.phone-estimate" -> JSONObject().put("kind", "decima.estimate-receipt")
                .put("estimateId", o.getJSONObject("estimate").getString("id"))
                .put("number", o.getJSONObject("estimate").optString("number"))
            "decima.site-note" -> JSONObject().put("kind", "decima.site-receipt").put("ref", o.getString("ref"))
                .apply { if (refuse == null) put("number", "SN-" + (++receiptNo).toString().padStart(6, '0')) }
            else -> error("The till does not answer ${o.optString("kind")}.")
        }
        receipt.put("status", status).put("at", Instant.now().toString())
        refuse?.let { receipt.put("reason", it) }
        send("receipt", receipt.toString())
        return receipt
    }

    // --- Profile over Wi-Fi --------------------------------------------------------------

    /** Serves [profile] over http and returns the profile code (JSON) the phone scans; the
     *  till's earlier profile codes lapse. */
    @Synchronized
    fun serveProfile(profile: String): String {
        val server = http ?: HttpServer.create(InetSocketAddress(httpHost, 0), 0).apply {
            createContext("/profile/") { ex ->
                val body = synchronized(this@TillStub) {
                    val t = ex.requestURI.path.removePrefix("/profile/")
                    if (t in profiles) profiles[t] ?: ByteArray(0) else null
                }
                when {
                    body == null -> ex.sendResponseHeaders(404, -1)
                    body.isEmpty() -> ex.sendResponseHeaders(410, -1)
                    else -> {
                        ex.responseHeaders.add("Content-Type", "application/json")
                        ex.sendResponseHeaders(200, body.size.toLong())
                        ex.responseBody.use { it.write(body) }
                    }
                }
                ex.close()
            }
            start()
            http = this
        }
        profiles.keys.forEach { profiles[it] = null }
        val t = UUID.randomUUID().toString()
        val bytes = profile.toByteArray(Charsets.UTF_8)
        profiles[t] = bytes
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val business = runCatching { JSONObject(profile).getJSONObject("business").optString("name") }.getOrNull()
        return JSONObject().put("k", "decima.profile-link").put("v", 1)
            .put("u", JSONArray().put("http://$httpHost:${server.address.port}/profile/$t"))
            .put("h", hash).apply { if (!business.isNullOrEmpty()) put("b", business) }
            .toString()
    }

    override fun close() {
        http?.stop(0)
    }

    companion object {
        private fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
        private fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s.trim())

        @JvmStatic
        fun main(args: Array<String>) {
            val opts = args.associate { it.substringBefore('=') to it.substringAfter('=', "") }
            val relay = opts["relay"] ?: "https://127.0.0.1:8443"
            val till = TillStub(relay, opts["apikey"] ?: "sb_publishable_stub", opts["shop"] ?: "shop-1",
                opts["name"] ?: "Corner Shop", opts["http-host"] ?: "127.0.0.1")
            println("Till stand-in signed in to $relay as ${till.deviceId}.")
            opts["serve-profile"]?.let { println("Profile code:\n" + till.serveProfile(File(it).readText())) }
            println("Link code:\n" + till.linkCode())
            val every = (opts["every"]?.toLong() ?: 10) * 1000
            while (till.claimed() == null) Thread.sleep(2000)
            println("Linked to ${till.phone}.")
            for (kind in listOf("profile", "pulse", "receipt")) {
                opts[kind]?.let { println("Sent $kind, seq ${till.send(kind, File(it).readText())}.") }
            }
            while (true) {
                for (p in till.collect()) {
                    val text = if (p.content.length > 2000) p.content.take(2000) + "… (${p.content.length} chars)" else p.content
                    println("Got ${p.kind} seq ${p.seq}: $text")
                    println("Answered: " + till.answer(p, opts["refuse"]))
                }
                Thread.sleep(every)
            }
        }
    }
}
