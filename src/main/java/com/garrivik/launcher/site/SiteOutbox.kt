package com.garrivik.launcher.site

import java.io.File
import java.time.Duration
import java.time.Instant
import org.json.JSONObject

/**
 * Keeps site notes on the device until they are answered or discarded.
 *
 * One body file and one small meta file per note.
 */
class SiteOutbox(private val dir: File) {

    init { dir.mkdirs() }

    private fun meta(ref: String) = File(dir, "$ref.meta.json")
    private fun bodyFile(ref: String) = File(dir, "$ref.note.json")

    /** A ref names files directly in [dir], so it may not contain a path separator. */
    private fun isRef(ref: String) = '/' !in ref && File.separatorChar !in ref

    /** Writes the note's body and meta files and returns the new entry. */
    @Synchronized
    fun add(shopId: String, note: JSONObject, summary: String): OutboxEntry {
        val entry = OutboxEntry(
            ref = note.getString("ref"),
            shopId = shopId,
            kind = note.getString("type"),
            summary = summary,
            recordedAt = note.getString("recordedAt"),
        )
        // The ref comes from the note itself, so it is checked before it is used to build file
        // names.
        require(isRef(entry.ref)) { "Invalid note ref." }
        // The body is written before the meta, so any entry listed by entries() already had its
        // body written.
        bodyFile(entry.ref).writeText(note.toString())
        meta(entry.ref).writeText(entry.toJson().toString())
        return entry
    }

    @Synchronized
    fun entries(): List<OutboxEntry> =
        dir.listFiles { f -> f.name.endsWith(".meta.json") }.orEmpty()
            .mapNotNull { runCatching { OutboxEntry.of(JSONObject(it.readText())) }.getOrNull() }
            .sortedByDescending { it.recordedAt }

    @Synchronized
    fun body(ref: String): String? =
        if (!isRef(ref)) null else bodyFile(ref).takeIf { it.exists() }?.readText()

    /** Unsent and unanswered entries, oldest first. */
    fun toSend(): List<OutboxEntry> =
        entries().filter { it.sentAt == null && it.answer == null }.sortedBy { it.recordedAt }

    @Synchronized
    fun markSent(ref: String, at: Instant): Boolean =
        update(ref) { it.copy(sentAt = at.toString()) }

    /**
     * Records a receipt's answer on its entry. The body of a taken note
     * is deleted, as there is nothing left to send.
     */
    @Synchronized
    fun apply(r: SiteReceipt): Boolean {
        val changed = update(r.ref) {
            it.copy(
                answer = if (r.taken) "taken" else "refused",
                number = r.number,
                reason = r.reason,
            )
        }
        // Only a taken note loses its body, so a refused note keeps it and can be queued again
        // with again().
        if (changed && r.taken) bodyFile(r.ref).delete()
        return changed
    }

    /** Clears the sent time and answer so the note is queued again. */
    @Synchronized
    fun again(ref: String): Boolean = update(ref) {
        it.copy(sentAt = null, answer = null, number = null, reason = null)
    }

    /** Deletes the note's meta and body files. */
    @Synchronized
    fun discard(ref: String) {
        if (!isRef(ref)) return
        meta(ref).delete()
        bodyFile(ref).delete()
    }

    /** Discards taken entries sent more than seven days ago, or whose send time can't be read. */
    @Synchronized
    fun prune(now: Instant) {
        entries()
            .filter { it.answer == "taken" && runCatching {
                // A send time that is null or unparseable makes the parse throw, and
                // getOrDefault(true) then discards the entry.
                Duration.between(Instant.parse(it.sentAt), now) > Duration.ofDays(7)
            }.getOrDefault(true) }
            .forEach { discard(it.ref) }
    }

    @Synchronized
    private fun update(ref: String, next: (OutboxEntry) -> OutboxEntry): Boolean {
        if (!isRef(ref)) return false
        val f = meta(ref)
        if (!f.exists()) return false
        // A meta file that can't be parsed counts as absent, and the caller gets false.
        val current = runCatching { OutboxEntry.of(JSONObject(f.readText())) }.getOrNull() ?: return false
        // The whole meta file is rewritten from the updated copy, so fields the lambda leaves
        // alone keep their current values.
        f.writeText(next(current).toJson().toString())
        return true
    }
}
