package com.garrivik.launcher.relay

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garrivik.launcher.estimates.EstimateBook
import com.garrivik.launcher.estimates.EstimatesState
import com.garrivik.launcher.estimates.Quote
import com.garrivik.launcher.site.OutboxEntry
import com.garrivik.launcher.site.ShopSite
import com.garrivik.launcher.site.SiteOutbox
import com.garrivik.launcher.site.SiteReceipt
import java.io.File
import java.net.URLEncoder
import java.time.Instant
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** The phone's connection to the relay, and everything it has read from it: linked shops,
 *  pulses and shop sites. */
class RelayState(private val context: Context, private val estimates: EstimatesState) {

    private val prefs = context.getSharedPreferences("relay", Context.MODE_PRIVATE)
    private val pulseDir = File(context.filesDir, "pulse").apply { mkdirs() }
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /** Linked shops, as saved in the preferences. */
    var shops by mutableStateOf(LinkedShop.listOf(prefs.getString("shops", null)))
        private set

    var pulses by mutableStateOf<Map<String, Pulse>>(readPulses())
        private set

    var sites by mutableStateOf<Map<String, ShopSite>>(readSites())
        private set

    private val outbox = SiteOutbox(File(context.filesDir, "site-outbox"))

    var siteNotes by mutableStateOf(outbox.entries())
        private set

    var busy by mutableStateOf(false)
        private set

    var lastRound by mutableStateOf(prefs.getLong("lastRound", 0L))
        private set

    var problem by mutableStateOf<String?>(null)
        private set

    /** A one-line message for the screen after an action. */
    var message by mutableStateOf<String?>(null)

    private var pending = 0

    private var client: RelayClient? = null

    private fun clientFor(url: String, key: String): RelayClient {
        val existing = client
        // One client per relay URL; a different URL replaces it and overwrites the stored url and
        // key.
        if (existing != null && prefs.getString("url", null) == url) return existing
        prefs.edit().putString("url", url).putString("key", key).apply()
        val fresh = RelayClient(
            url = url,
            key = key,
            refresh = prefs.getString("refresh", null)
                ?.let { runCatching { String(KeyVault.unwrap(it)) }.getOrNull() },
            saveRefresh = { token, user ->
                val editor = prefs.edit().putString("refresh", KeyVault.wrap(token.toByteArray()))
                if (user != null && prefs.getString("device", null) == null) {
                    editor.putString("device", user)
                }
                editor.apply()
            },
        )
        client = fresh
        return fresh
    }

    private fun storedClient(): RelayClient? {
        val url = prefs.getString("url", null) ?: return null
        val key = prefs.getString("key", null) ?: return null
        return clientFor(url, key)
    }

    private fun keys(): Seal.DeviceKeys {
        prefs.getString("keys", null)?.let {
            // Once stored, the same keys are reused for every link and round.
            return Seal.DeviceKeys.fromSecret(KeyVault.unwrap(it))
        }
        val made = Seal.DeviceKeys.generate()
        // Written with commit so the secret is on disk before any public key built from it is
        // registered or used to seal.
        prefs.edit().putString("keys", KeyVault.wrap(made.secretBytes())).commit()
        return made
    }

    private fun me() = prefs.getString("device", null)
        ?: error("The phone is not signed in to the relay.")

    private fun phoneLabel(): String {
        val configured = runCatching {
            Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
        }.getOrNull()
        if (!configured.isNullOrBlank()) return configured
        // Falls back to maker and model when no device name is set or it cannot be read; trim
        // drops a space left by an empty part.
        return "${Build.MANUFACTURER} ${Build.MODEL}".trim()
    }

    /** The site-notes line of the round just run; set and taken on the worker thread. */
    private var roundProblem: String? = null

    private fun background(work: () -> Unit) {
        pending++
        busy = true
        // A single thread runs all background work in the order it was queued.
        worker.execute {
            val failure = runCatching { work() }.exceptionOrNull()
            val kept = roundProblem.also { roundProblem = null }
            main.post {
                // pending counts queued jobs, so busy stays true until the last one finishes; a
                // later success clears an earlier problem.
                pending--
                busy = pending > 0
                // A failure with no message still gets a generic line; a round that got through
                // keeps its site-notes line.
                problem = failure?.message ?: failure?.let { "Something went wrong with the relay." } ?: kept
            }
        }
    }

    // --- Linking -----------------------------------------------------------------------

    /** Called when scanning finishes. The code is parsed and registered here on the phone;
     *  the local shop is stored only after the relay's answer matches the code. */
    fun link(scanned: String?) {
        val raw = scanned ?: return
        val code = LinkCode.parse(raw).getOrElse {
            message = it.message
            return
        }
        // Only one relay per phone: a code for another relay is refused before any network work.
        prefs.getString("url", null)?.takeIf { it != code.relayUrl }?.let {
            message = "This phone is linked through a different relay. Update Decima Launcher, then try again."
            return
        }
        background {
            val transport = clientFor(code.relayUrl, code.relayKey)
            val device = keys()
            // The token is obtained before the first rpc so register_device runs signed in.
            transport.token()
            transport.rpc("register_device", JSONObject()
                .put("p_kind", "phone")
                .put("p_sign_pub", device.signPubB64)
                .put("p_box_pub", device.boxPubB64)
                .put("p_label", phoneLabel()))
            val reply = transport.rpc("claim_link", JSONObject()
                .put("p_shop", code.shopId)
                .put("p_token", code.token))
            val confirmed = JSONArray(reply).optJSONObject(0)
                ?: error("The relay did not confirm the link. Show a new code at the till.")
            // Later rounds open the till's packages, so its keys must be the ones the code
            // carried, not whatever the relay reports back: the two agree or neither is kept.
            if (confirmed.optString("till_device") != code.tillId
                || confirmed.optString("sign_pub") != code.tillSignPub
                || confirmed.optString("box_pub") != code.tillBoxPub
            ) error("The relay's answer does not match the till's code, so the link was not kept.")
            val shop = LinkedShop(
                shopId = code.shopId,
                name = code.shopName,
                tillId = code.tillId,
                tillSignPub = code.tillSignPub,
                tillBoxPub = code.tillBoxPub,
                linkedAt = EstimateBook.now(),
            )
            main.post {
                // A relink of the same shop replaces its entry rather than adding a second one.
                saveShops(shops.filterNot { it.shopId == shop.shopId } + shop)
                message = "${shop.name} is linked. Its figures and profile arrive at the till's next round."
            }
            // Runs a round right away on the same worker job, so the till's waiting packages are
            // collected now; the new shop is handed in, as the posted saveShops may not have run.
            roundOn(transport, shop)
        }
    }

    /** Forgets a shop locally. */
    fun forget(shop: LinkedShop) {
        saveShops(shops.filterNot { it.shopId == shop.shopId })
        // Only the pulse file is removed; both maps are rebuilt from what remains in the folder.
        File(pulseDir, "${shop.shopId}.json").delete()
        pulses = readPulses()
        sites = readSites()
    }

    // --- Rounds ------------------------------------------------------------------------

    private var roundQueued = false

    /** One trip to the relay: collect everything waiting, open it, and send anything waiting. */
    fun round() {
        // At most one queued round at a time; further calls are dropped until it ends.
        if (shops.isEmpty() || roundQueued) return
        val transport = storedClient() ?: return
        roundQueued = true
        background {
            // The flag is cleared on the main thread whether the round succeeds or throws.
            try { roundOn(transport) } finally { main.post { roundQueued = false } }
        }
    }

    /** Runs on the worker thread. Every UI-visible change is posted back. */
    private fun roundOn(transport: RelayClient, linked: LinkedShop? = null) {
        val device = keys()
        val me = me()
        val rows = transport.get(
            "/rest/v1/packages?select=id,shop_id,from_device,kind,seq,body&order=seq.asc",
        )
        // A working copy of the shops, so lastSeq rises within this round even before the posted
        // saveShops reaches the main thread; the list is read on the worker, with a shop just linked.
        val openShops = (shops + listOfNotNull(linked)).associateBy { it.shopId }.toMutableMap()
        for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            val id = row.getString("id")
            val shop = openShops[row.optString("shop_id")]
            val from = row.optString("from_device")
            val seq = row.optLong("seq")
            // A package is opened only when it comes from the linked shop's till and its seq is
            // above the last one taken; a replayed or reordered package with an equal or lower seq
            // is deleted unread.
            val fromTill = shop != null && from == shop.tillId && seq > shop.lastSeq
            if (!fromTill) {
                // Not ours to open. Remove it anyway.
                runCatching {
                    transport.delete("/rest/v1/packages?id=eq.${enc(id)}")
                }
                continue
            }
            val kind = row.optString("kind")
            val plain = runCatching {
                Seal.open(
                    keys = device,
                    fromSignPub = shop!!.tillSignPub,
                    meta = Seal.Meta(kind, shop.shopId, shop.tillId, me, seq),
                    body = row.getString("body"),
                ).toString(Charsets.UTF_8)
            }.getOrNull() ?: continue
            var updated = shop!!.copy(lastSeq = seq)
            when (kind) {
                "profile" -> {
                    // The business id lets estimates be matched to this shop.
                    val businessId = runCatching {
                        JSONObject(plain).getJSONObject("business").getString("id")
                    }.getOrNull()
                    // A profile without a readable business id keeps the id the shop already had.
                    updated = updated.copy(businessId = businessId ?: shop.businessId)
                    main.post { estimates.takeFromTill(plain, shop.name) }
                }
                "pulse" -> File(pulseDir, "${shop.shopId}.json").writeText(plain)
                "receipt" -> {
                    // A site receipt goes to the outbox; anything else is tried as a till receipt.
                    val site = SiteReceipt.parse(plain).getOrNull()
                    // Site receipts update the outbox here on the worker; till receipts are handed
                    // to estimates on the main thread.
                    if (site != null) outbox.apply(site)
                    else TillReceipt.parse(plain).getOrNull()?.let { main.post { estimates.applyReceipt(it) } }
                }
            }
            openShops[shop.shopId] = updated
            val snapshot = openShops.values.toList()
            // Each shop in the current list is replaced by its copy from this round's snapshot; a
            // shop forgotten in the meantime stays out, since only shops already present are
            // mapped.
            main.post { saveShops(shops.map { s -> snapshot.firstOrNull { it.shopId == s.shopId } ?: s }) }
            // Deleted only after lastSeq is saved; if the delete fails, the seq check turns the
            // package away next round.
            runCatching { transport.delete("/rest/v1/packages?id=eq.${enc(id)}") }
        }
        // Site notes go after the mailbox has been emptied, so receipts for earlier notes are
        // already applied.
        val siteProblem = sendSiteNotes(transport)
        outbox.prune(Instant.now())
        // A failed touch does not fail the round.
        runCatching { transport.rpc("touch", JSONObject()) }

        val now = System.currentTimeMillis()
        roundProblem = siteProblem
        main.post {
            pulses = readPulses()
            sites = readSites()
            siteNotes = outbox.entries()
            lastRound = now
            prefs.edit().putLong("lastRound", now).apply()
        }
    }

    // --- Sending -----------------------------------------------------------------------

    /** The linked shop whose business matches the estimate, or null when none has sent
     *  that business's profile. */
    fun shopFor(q: Quote): LinkedShop? =
        shops.firstOrNull { it.businessId == q.businessId }

    /** Sends one estimate to its shop's till through the relay. */
    fun send(q: Quote) {
        val shop = shopFor(q)
        if (shop == null) {
            message = "No linked shop has this business's profile."
            return
        }
        val transport = storedClient() ?: return
        // The body is built on the main thread before the job is queued.
        val body = q.tillFile().toString()
        background {
            // The counter is read and saved as one step.
            val sequence = synchronized(this) {
                // The seq counter is shared by estimates and site notes, so every sealed package
                // from this phone has a distinct, rising seq.
                val next = prefs.getLong("seq", 0) + 1
                // commit rather than apply, so a number once used is on disk before the package is
                // sent and is never handed out twice after a restart.
                prefs.edit().putLong("seq", next).commit()
                next
            }
            val sealed = Seal.seal(
                keys = keys(),
                toBoxPub = shop.tillBoxPub,
                meta = Seal.Meta("estimate", shop.shopId, me(), shop.tillId, sequence),
                content = body.toByteArray(),
            )
            transport.rpc("send_package", JSONObject()
                .put("p_shop", shop.shopId)
                .put("p_to", shop.tillId)
                .put("p_kind", "estimate")
                .put("p_seq", sequence)
                .put("p_body", sealed))
            main.post {
                estimates.markSent(q, "relay")
                message = "${q.number} is in ${shop.name}'s mailbox. The till collects it within " +
                    "15 minutes, sooner if Estimates is open there."
            }
        }
    }

    // --- Shop notes --------------------------------------------------------------------

    fun siteFor(shopId: String): ShopSite? = sites[shopId]

    /** Queues a note for a shop's till and sends it if the relay can be reached. */
    fun sendSite(shopId: String, note: JSONObject, summary: String) {
        outbox.add(shopId, note, summary)
        siteNotes = outbox.entries()
        val transport = storedClient() ?: return
        background {
            val failed = sendSiteNotes(transport)
            main.post {
                siteNotes = outbox.entries()
                message = failed ?: "$summary is on its way to the till."
            }
        }
    }

    /** Puts a note back in the queue and sends it again. */
    fun sendAgain(e: OutboxEntry) {
        outbox.again(e.ref)
        siteNotes = outbox.entries()
        val transport = storedClient() ?: return
        background { val failed = sendSiteNotes(transport)
            main.post {
                siteNotes = outbox.entries()
                failed?.let { message = it }
            }
        }
    }

    fun discard(e: OutboxEntry) {
        outbox.discard(e.ref)
        siteNotes = outbox.entries()
    }

    /** Worker-thread only. Returns a line for the screen when what is waiting cannot get
     *  through, and null otherwise — including when there is nothing to send. */
    private fun sendSiteNotes(transport: RelayClient): String? {
        var problem: String? = null
        for (entry in outbox.toSend()) {
            // Notes for a shop that is no longer linked, or whose body is missing, are skipped and
            // stay queued.
            val shop = shops.firstOrNull { it.shopId == entry.shopId } ?: continue
            val body = outbox.body(entry.ref) ?: continue
            val sent = runCatching {
                // The counter is read and saved as one step.
                val sequence = synchronized(this) {
                    val next = prefs.getLong("seq", 0) + 1
                    prefs.edit().putLong("seq", next).commit()
                    next
                }
                val sealed = Seal.seal(
                    keys = keys(),
                    toBoxPub = shop.tillBoxPub,
                    meta = Seal.Meta("site", shop.shopId, me(), shop.tillId, sequence),
                    content = body.toByteArray(),
                )
                transport.rpc("send_package", JSONObject()
                    .put("p_shop", shop.shopId)
                    .put("p_to", shop.tillId)
                    .put("p_kind", "site")
                    .put("p_seq", sequence)
                    .put("p_body", sealed))
            }
            if (sent.isSuccess) {
                outbox.markSent(entry.ref, Instant.now())
                continue
            }
            // The note stays in the outbox.
            val reason = sent.exceptionOrNull()?.message.orEmpty()
            // The relay's own error text is matched to tell an unprepared relay from a lost
            // signal.
            problem = if (reason.contains("does not send site"))
                "The relay has not been set up for site notes yet. They wait on this phone until it is."
            else
                "Site notes are waiting on this phone and go at the next signal."
            // Stops at the first failure: the rest would meet the same relay and keep their order
            // for the next try.
            break
        }
        return problem
    }

    /**
     * A note counts as waiting until it has been sent or answered.
     */
    val siteWaiting: Boolean get() = siteNotes.any { it.sentAt == null && it.answer == null }

    // --- Files -------------------------------------------------------------------------

    private fun saveShops(list: List<LinkedShop>) {
        shops = list
        prefs.edit().putString("shops", LinkedShop.write(list)).apply()
    }

    /**
     * Every file in the pulse folder is tried as a pulse; files that do not parse are left out.
     * Keys are shop ids from the file names.
     */
    private fun readPulses(): Map<String, Pulse> =
        (pulseDir.listFiles() ?: emptyArray()).mapNotNull { file ->
            Pulse.parse(file.readText()).getOrNull()?.let { file.nameWithoutExtension to it }
        }.toMap()

    /**
     * Sites share the pulse folder and the same file per shop; a file is a site only if ShopSite
     * can parse it.
     */
    private fun readSites(): Map<String, ShopSite> =
        (pulseDir.listFiles() ?: emptyArray()).mapNotNull { file ->
            ShopSite.parse(file.readText()).getOrNull()?.let { file.nameWithoutExtension to it }
        }.toMap()

    /**
     * Ids go into a query string, so they are encoded before use in the eq filter.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
}
