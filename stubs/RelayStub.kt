// Stands in for the Decima relay: the hosted server (a Supabase-style auth and rest surface) that
// the phone and the shop's till reach each other through. It keeps everything in memory and
// serves HTTPS on 127.0.0.1 with a self-signed certificate, doing the real work of each call:
// anonymous sign-up and refresh-token rotation, device registration, one-use link tokens, and a
// mailbox of sealed packages that each device reads and deletes only for itself.
//
// Run by itself:  RelayStub port=8443 keystore=stubs/relay-stub.p12 storepass=decima-stub
//                 [apikey=sb_publishable_stub] [expires-in=3600] [site=true]
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class RelayStub(
    port: Int = 0,
    keystore: File = File(DEFAULT_KEYSTORE),
    storePass: String = DEFAULT_PASS,
    val apiKey: String = "sb_publishable_stub",
    /** Seconds an access token lives, as told in expires_in. */
    private val expiresIn: Long = 3600,
    /** False plays a relay whose send_package has not been set up for site notes. */
    @Volatile var sendsSite: Boolean = true,
) : Closeable {

    companion object {
        const val DEFAULT_KEYSTORE = "stubs/relay-stub.p12"
        const val DEFAULT_PASS = "decima-stub"

        @JvmStatic
        fun main(args: Array<String>) {
            val opts = args.associate { it.substringBefore('=') to it.substringAfter('=', "") }
            val relay = RelayStub(
                port = opts["port"]?.toInt() ?: 8443,
                keystore = File(opts["keystore"] ?: DEFAULT_KEYSTORE),
                storePass = opts["storepass"] ?: DEFAULT_PASS,
                apiKey = opts["apikey"] ?: "sb_publishable_stub",
                expiresIn = opts["expires-in"]?.toLong() ?: 3600,
                sendsSite = opts["site"] != "false",
            )
            println("Relay stand-in at ${relay.url}, apikey ${relay.apiKey}. Stop with Ctrl-C.")
            Thread.currentThread().join()
        }
    }

    /** A refusal carried back as a JSON error body. */
    private class Fail(val status: Int, val body: JSONObject) : Exception(body.toString())

    private fun fail(status: Int, message: String) = Fail(status, JSONObject().put("message", message))

    private class Device(val kind: String, val signPub: String, val boxPub: String, val label: String)

    private class Link(val shop: String, val till: String, var claimedBy: String? = null)

    private class Row(
        val id: String, val shop: String, val from: String, val to: String,
        val kind: String, val seq: Long, val body: String,
    )

    private val random = SecureRandom()
    private val lock = Any()
    private val access = HashMap<String, Pair<String, Long>>()   // token -> user, valid until
    private val refresh = HashMap<String, String>()               // token -> user
    private val devices = HashMap<String, Device>()
    private val links = HashMap<String, Link>()
    private val tills = HashMap<String, String>()                 // shop -> till device
    private val phones = HashMap<String, MutableSet<String>>()    // shop -> linked phones
    private val rows = ArrayList<Row>()

    /** Every request as "METHOD /path?query", in the order they came. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    private val server: HttpsServer =
        HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            val store = KeyStore.getInstance("PKCS12")
            keystore.inputStream().use { store.load(it, storePass.toCharArray()) }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            keys.init(store, storePass.toCharArray())
            val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { r -> Thread(r, "relay-stub").apply { isDaemon = true } }
            createContext("/") { ex -> serve(ex) }
            start()
        }

    val url: String = "https://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val query = ex.requestURI.rawQuery?.split('&').orEmpty().associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        requests += ex.requestMethod + " " + path + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")
        val (status, reply) = try {
            val text = ex.requestBody.use { it.readBytes().decodeToString() }
            if (ex.requestHeaders.getFirst("apikey") != apiKey) throw fail(401, "Invalid API key")
            synchronized(lock) { route(ex.requestMethod, path, query, text, ex.requestHeaders.getFirst("Authorization")) }
        } catch (f: Fail) {
            f.status to f.body.toString()
        } catch (e: Exception) {
            400 to JSONObject().put("message", e.message ?: e.toString()).toString()
        }
        val bytes = reply?.toByteArray() ?: ByteArray(0)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    /** -> (status, body or null for none). */
    private fun route(method: String, path: String, query: Map<String, String>, text: String, auth: String?): Pair<Int, String?> {
        when {
            method == "POST" && path == "/auth/v1/signup" -> return 200 to session(UUID.randomUUID().toString())
            method == "POST" && path == "/auth/v1/token" && query["grant_type"] == "refresh_token" -> {
                val user = refresh.remove(JSONObject(text).optString("refresh_token"))
                    ?: throw Fail(400, JSONObject().put("code", 400).put("error_code", "refresh_token_not_found")
                        .put("msg", "Invalid Refresh Token: Refresh Token Not Found"))
                return 200 to session(user)
            }
        }
        val caller = caller(auth)
        return when {
            method == "POST" && path.startsWith("/rest/v1/rpc/") ->
                200 to rpc(path.removePrefix("/rest/v1/rpc/"), caller, JSONObject(text.ifBlank { "{}" }))
            method == "GET" && path == "/rest/v1/packages" -> 200 to packages(caller, query)
            method == "DELETE" && path == "/rest/v1/packages" -> {
                val id = query["id"]?.removePrefix("eq.") ?: throw fail(400, "Say which package to delete.")
                rows.removeAll { it.id == id && it.to == caller }
                204 to null
            }
            else -> throw fail(404, "No route for $method $path")
        }
    }

    private fun token() = ByteArray(24).also { random.nextBytes(it) }
        .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    private fun session(user: String): String {
        // Access tokens here are random strings kept in a map, not the signed JWTs that Supabase
        // Auth issues. Nothing in them can be decoded for claims or expiry. "Invalid JWT" and "JWT
        // expired" come only from this map's lookup and stored time.
        val a = token()
        val r = token()
        access[a] = user to System.currentTimeMillis() + expiresIn * 1000
        refresh[r] = user
        return JSONObject()
            .put("access_token", a).put("token_type", "bearer").put("expires_in", expiresIn)
            .put("refresh_token", r).put("user", JSONObject().put("id", user))
            .toString()
    }

    private fun caller(auth: String?): String {
        val (user, until) = access[auth?.removePrefix("Bearer ")] ?: throw fail(401, "Invalid JWT")
        if (System.currentTimeMillis() >= until) throw fail(401, "JWT expired")
        return user
    }

    private fun device(id: String) = devices[id] ?: throw fail(400, "Register the device first.")

    private fun key32(b64: String, name: String): String {
        val ok = runCatching { Base64.getDecoder().decode(b64).size == 32 }.getOrDefault(false)
        if (!ok) throw fail(400, "$name is not a 32-byte key.")
        return b64
    }

    private fun rpc(name: String, caller: String, a: JSONObject): String? = when (name) {
        "register_device" -> {
            val kind = a.optString("p_kind")
            if (kind != "phone" && kind != "till") throw fail(400, "A device is a phone or a till.")
            devices[caller] = Device(kind, key32(a.optString("p_sign_pub"), "p_sign_pub"),
                key32(a.optString("p_box_pub"), "p_box_pub"), a.optString("p_label"))
            null
        }
        // The till's own: a one-use token a phone may claim to join the shop.
        "mint_link" -> {
            if (device(caller).kind != "till") throw fail(403, "Only a till links phones.")
            val shop = a.optString("p_shop").ifBlank { throw fail(400, "Say which shop.") }
            val till = tills.getOrPut(shop) { caller }
            if (till != caller) throw fail(403, "The shop has another till.")
            val t = token()
            links[t] = Link(shop, caller)
            JSONObject().put("token", t).toString()
        }
        // The till's own: which phone claimed its token, if any yet.
        "claimed_link" -> {
            val link = links[a.optString("p_token")]?.takeIf { it.till == caller }
                ?: throw fail(404, "No such link token.")
            val out = JSONArray()
            link.claimedBy?.let { p ->
                val d = device(p)
                out.put(JSONObject().put("phone_device", p).put("sign_pub", d.signPub)
                    .put("box_pub", d.boxPub).put("label", d.label))
            }
            out.toString()
        }
        "claim_link" -> {
            if (device(caller).kind != "phone") throw fail(403, "Only a phone claims a link.")
            val link = links[a.optString("p_token")]
            if (link == null || link.shop != a.optString("p_shop") || link.claimedBy != null) {
                throw fail(400, "The link code has been used or is not for this shop. Show a new one at the till.")
            }
            link.claimedBy = caller
            phones.getOrPut(link.shop) { mutableSetOf() } += caller
            val till = device(link.till)
            JSONArray().put(JSONObject().put("till_device", link.till)
                .put("sign_pub", till.signPub).put("box_pub", till.boxPub)).toString()
        }
        "send_package" -> {
            val from = device(caller)
            val shop = a.optString("p_shop")
            val to = a.optString("p_to")
            val kind = a.optString("p_kind")
            val till = tills[shop] ?: throw fail(404, "No such shop.")
            val linked = phones[shop].orEmpty()
            val allowed = if (from.kind == "till") {
                caller == till && to in linked && kind in setOf("pulse", "profile", "receipt")
            } else {
                caller in linked && to == till && kind in setOf("estimate", "site")
            }
            if (kind == "site" && !sendsSite) throw fail(400, "This relay does not send site packages.")
            if (!allowed) throw fail(403, "This device may not send $kind packages to $to for this shop.")
            val body = a.optString("p_body")
            if (runCatching { Base64.getDecoder().decode(body) }.isFailure) throw fail(400, "p_body is not base64.")
            rows += Row(UUID.randomUUID().toString(), shop, caller, to, kind, a.getLong("p_seq"), body)
            null
        }
        "touch" -> { device(caller); null }
        else -> throw fail(404, "No function $name.")
    }

    /** Puts a row in [to]'s mailbox as it stands, with none of send_package's checks: what a
     *  relay gone wrong, or another device, could leave there. */
    fun inject(shop: String, from: String, to: String, kind: String, seq: Long, body: String) {
        synchronized(lock) { rows += Row(UUID.randomUUID().toString(), shop, from, to, kind, seq, body) }
    }

    /** The ids of the rows waiting for [to]. */
    fun waiting(to: String): List<String> = synchronized(lock) { rows.filter { it.to == to }.map { it.id } }

    private fun packages(caller: String, query: Map<String, String>): String {
        // Only a plain comma-separated select and order=seq.asc are read here, and the result is
        // always the rows addressed to the caller. PostgREST would apply any other filter or
        // ordering in the query, and it answers an unknown select column with an error. This stub
        // ignores the rest of the query and silently leaves unknown columns out.
        val columns = query["select"]?.split(',')?.map { it.trim() }
            ?: listOf("id", "shop_id", "from_device", "to_device", "kind", "seq", "body")
        var mine = rows.filter { it.to == caller }
        if (query["order"] == "seq.asc") mine = mine.sortedBy { it.seq }
        val out = JSONArray()
        for (r in mine) {
            val all = mapOf<String, Any>("id" to r.id, "shop_id" to r.shop, "from_device" to r.from,
                "to_device" to r.to, "kind" to r.kind, "seq" to r.seq, "body" to r.body)
            out.put(JSONObject().apply { columns.forEach { c -> all[c]?.let { put(c, it) } } })
        }
        return out.toString()
    }
}
