package com.garrivik.launcher.estimates

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garrivik.launcher.relay.TillReceipt
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Holds the estimates surface's screen state; every write to a state field here is expected on the
 * main thread, which is why fetch replies are posted back to it.
 */
class EstimatesState(private val context: Context) {
    val book = EstimateBook(context)
    val pin = OwnerPin(context)

    /** Whether the owner's PIN has been entered. */
    var unlocked by mutableStateOf(false)
        private set

    var screen by mutableStateOf(EstScreen.LIST)
    var tab by mutableStateOf(EstTab.OPEN)
    var profile by mutableStateOf(book.profile())
        private set
    var quotes by mutableStateOf(book.quotes())
        private set
    var customers by mutableStateOf(book.customers())
        private set

    /** The estimate being edited, and the one being viewed. */
    var draft by mutableStateOf<Draft?>(null)
    var showing by mutableStateOf<Quote?>(null)
        private set

    /** A short message for the owner. */
    var message by mutableStateOf<String?>(null)

    /** True while a copy link is being fetched. */
    var copying by mutableStateOf(false)
        private set

    /** What the last copy from the till changed. */
    var profileNote by mutableStateOf(book.profileNote())
        private set

    /** When the owner last left this surface; a pause of more than five minutes locks it again. */
    private var leftAt = 0L

    fun unlock(entered: String): Boolean = pin.check(entered).also { ok -> if (ok) unlocked = true }
    fun setPin(p: String) { pin.set(p); unlocked = true }

    fun leaving() { leftAt = SystemClock.elapsedRealtime() }
    fun returning() {
        // Elapsed realtime keeps counting through sleep and ignores clock changes; a leftAt of
        // zero means no departure was recorded, so nothing locks.
        if (leftAt != 0L && SystemClock.elapsedRealtime() - leftAt > 5 * 60_000L) unlocked = false
        // Cleared so a second return without a leave never locks on a stale time.
        leftAt = 0L
    }

    fun lockNow() { unlocked = false }

    // --- Profile import -------------------------------------------------------------

    /** Read a business profile from a file the owner picked. */
    fun readProfile(uri: Uri) {
        val text = runCatching {
            // A null stream from the resolver becomes an exception here, so runCatching turns it
            // into the same "could not be opened" message.
            context.contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() }
        }.getOrNull()
        if (text == null) { message = "That file could not be opened."; return }
        takeProfile(text)
    }

    /** Take the code out of the copy link the till shows, and fetch the profile behind it. */
    fun copyFromCode(scanned: String?) {
        scanned ?: return
        // The return inside onFailure leaves copyFromCode, so onSuccess runs only for a parsed
        // code.
        ProfileLink.parse(scanned).onFailure { message = it.message; return }.onSuccess { code ->
            copying = true
            // Network work stays off the main thread; the reply is taken back on it.
            val main = Handler(Looper.getMainLooper())
            Thread {
                val got = ProfileLink.fetch(code)
                main.post {
                    // Reset before the result is read, so the busy flag clears on success and
                    // failure alike.
                    copying = false
                    got.onSuccess(::takeProfile).onFailure { message = it.message }
                }
            }.start()
        }
    }

    /** Save the profile and tell the owner what was copied. */
    private fun takeProfile(text: String) {
        book.saveProfile(text)
            .onSuccess { incoming ->
                val wasProfile = profile
                profile = incoming
                // A different business id means a different business, and the owner is told.
                message = if (wasProfile != null && wasProfile.businessId != incoming.businessId)
                    "This is a different business from the last profile. Estimates already written keep their own details."
                else "Profile copied: ${incoming.name}, ${incoming.products.size} products."
            }
            .onFailure { message = it.message }
    }

    /**
     * Take the profile the till sends, without a message. A profile for a different business is
     * ignored; otherwise what changed is kept as the profile note.
     */
    fun takeFromTill(text: String, shopName: String) {
        val incoming = Profile.parse(text).getOrNull() ?: return
        val oldProfile = profile
        // A profile for another business is dropped before saving, so a till never overwrites the
        // stored business silently.
        if (oldProfile != null && oldProfile.businessId != incoming.businessId) return
        book.saveProfile(text).onSuccess { saved ->
            profile = saved
            val old = oldProfile?.products.orEmpty().associate { it.id to it.price }
            // Counts only products present before whose price differs; e.g. old prices {a:5, b:7}
            // and new {a:5, b:8, c:2} give changed 1, added 1.
            val changed = saved.products.count { old[it.id]?.let { p -> p != it.price } == true }
            val added = saved.products.count { old[it.id] == null }
            // Payment details are compared by their string form; with no earlier profile they
            // always count as changed.
            val bankingChanged = oldProfile == null ||
                oldProfile.paymentDetails.toString() != saved.paymentDetails.toString()
            val at = LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale.UK))
            // Persisted, so the note survives closing the app.
            val note = buildString {
                // Locale.UK fixes the month abbreviation, e.g. "3 Mar, 14:05", whatever the
                // phone's language.
                append("From $shopName's till, $at")
                if (oldProfile == null) append(": first copy.")
                else append(": $changed ${if (changed == 1) "price" else "prices"} changed, $added added, " +
                    "banking details ${if (bankingChanged) "changed" else "unchanged"}.")
            }
            book.saveProfileNote(note)
            profileNote = note
        }
    }

    /** Put the till's answer on the estimate it was sent for; an unknown estimate is dropped. */
    fun applyReceipt(r: TillReceipt) {
        // Receipts without an estimate id, or for an estimate not in the book, change nothing.
        val id = r.estimateId ?: return
        val quote = book.quote(id) ?: return
        val decided = quote.copy(
            tillState = if (r.taken) "taken" else "refused",
            tillReason = r.reason,
            tillAt = r.at
        )
        book.save(decided)
        // The open preview is swapped for the decided copy so it shows the till's answer at once.
        if (showing?.id == decided.id) showing = decided
        refresh()
    }

    // --- Estimates ------------------------------------------------------------------

    fun newEstimate() { draft = Draft.blank(); screen = EstScreen.EDIT }

    fun edit(q: Quote) { draft = Draft.of(q); screen = EstScreen.EDIT }

    fun open(q: Quote) { showing = q; screen = EstScreen.PREVIEW }

    fun back() {
        screen = when (screen) {
            // Leaving the editor returns to the preview only when the draft is the estimate being
            // shown; a new draft has no id and goes to the list.
            EstScreen.EDIT -> if (draft?.id != null && showing?.id == draft?.id) EstScreen.PREVIEW else EstScreen.LIST
            else -> EstScreen.LIST
        }
    }

    /**
     * The today argument is not used in the filter.
     */
    fun visible(today: String): List<Quote> = quotes.filter {
        when (tab) {
            EstTab.OPEN -> it.status == QuoteStatus.OPEN
            EstTab.ACCEPTED -> it.status == QuoteStatus.ACCEPTED
            EstTab.ALL -> true
        }
    }

    /** Save the draft, numbering it as it is first kept. Returns the saved estimate. */
    fun saveDraft(): Quote? {
        val d = draft ?: return null
        val p = profile ?: run {
            message = "Copy the business profile from Decima POS first."; return null
        }
        if (d.lines.isEmpty()) { message = "An estimate needs at least one item."; return null }

        // A customer whose TIN or VAT number cannot be one stops the save.
        d.customer?.let { c ->
            Customer.tinProblem(c.tin)?.let { message = "${c.name}: $it"; return null }
            Customer.vatProblem(c.vatNumber)?.let { message = "${c.name}: $it"; return null }
            book.saveCustomer(c)
        }

        val now = EstimateBook.now()
        val q = Quote(
            id = d.id ?: EstimateBook.newId(),
            number = d.number ?: book.takeNumber(),
            businessId = p.businessId,
            currency = p.currency,
            customer = d.customer,
            customerName = d.customer?.name ?: d.customerName.trim().ifEmpty { null },
            lines = d.lines,
            notes = d.notes.trim().ifEmpty { null },
            validUntil = d.validUntil,
            leadTime = d.leadTime.trim().ifEmpty { null },
            status = d.status,
            createdAt = d.createdAt ?: now,
            updatedAt = now,
            sentToTill = null
        )
        book.save(q)
        refresh()
        draft = null
        showing = q
        screen = EstScreen.PREVIEW
        return q
    }

    fun setStatus(q: Quote, s: QuoteStatus) {
        val updated = q.copy(status = s, updatedAt = EstimateBook.now())
        book.save(updated)
        showing = updated
        refresh()
    }

    fun markSent(q: Quote, via: String = "file") {
        val updated = q.copy(
            sentToTill = EstimateBook.now(),
            sentVia = via,
            tillState = null,
            tillReason = null,
            tillAt = null
        )
        book.save(updated)
        showing = updated
        refresh()
    }

    fun delete(q: Quote) { book.delete(q.id); showing = null; screen = EstScreen.LIST; refresh() }

    private fun refresh() {
        quotes = book.quotes()
        customers = book.customers()
    }
}
