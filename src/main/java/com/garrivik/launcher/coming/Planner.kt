package com.garrivik.launcher.coming

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

/**
 * Everything coming up: tax dates from [Obligations], plus meetings read
 * from the device calendar via CalendarContract.
 *
 * Storage: clients.json, own-business.json (a [Client]) and notes.json in
 * filesDir; the community link lives in the "planner" preferences.
 */
class Planner(private val context: Context) {

    private val clientsFile = File(context.filesDir, "clients.json")
    private val businessFile = File(context.filesDir, "own-business.json")
    private val notesFile = File(context.filesDir, "notes.json")
    private val prefs = context.getSharedPreferences("planner", Context.MODE_PRIVATE)

    // ── stores ──────────────────────────────────────────────────────────────

    fun clients(): List<Client> =
        read(clientsFile).map(Client::of).sortedBy { it.name.lowercase() }

    /**
     * Reading all clients, then dropping the matching id and appending, keeps ids unique; the next
     * read sorts by name, so append order is lost.
     */
    fun saveClient(c: Client) {
        // Upsert by id: editing writes through the same path as adding.
        write(clientsFile, (clients().filterNot { it.id == c.id } + c).map(Client::toJson))
    }

    fun deleteClient(id: String) {
        write(clientsFile, clients().filterNot { it.id == id }.map(Client::toJson))
    }

    /**
     * A missing or unparsable file gives null, the same as never having saved a business.
     */
    fun ownBusiness(): Client? =
        runCatching { Client.of(JSONObject(businessFile.readText())) }.getOrNull()

    fun saveOwnBusiness(c: Client) {
        // Atomic like write(), but for a single object rather than a list.
        val tmp = File(businessFile.parentFile, "${businessFile.name}.tmp")
        tmp.writeText(c.toJson().toString())
        if (!tmp.renameTo(businessFile)) {
            businessFile.delete()
            tmp.renameTo(businessFile)
        }
    }

    // ── notes ───────────────────────────────────────────────────────────────

    fun notes(): List<Note> =
        read(notesFile).map(Note::of).sortedByDescending { it.updatedAt }

    /**
     * Notes with equal updatedAt keep the order they were saved in, because sortedByDescending is
     * stable.
     */
    fun saveNote(n: Note) {
        write(notesFile, (notes().filterNot { it.id == n.id } + n).map(Note::toJson))
    }

    fun deleteNote(id: String) {
        write(notesFile, notes().filterNot { it.id == id }.map(Note::toJson))
    }

    // ── community link (whole-team WhatsApp group) ──────────────────────

    /** The team's WhatsApp-group invite link, stored trimmed. */
    var communityLink: String
        get() = prefs.getString("community", "") ?: ""
        set(v) = prefs.edit().putString("community", v.trim()).apply()

    // ── calendar ────────────────────────────────────────────────────────────

    fun hasCalendar(): Boolean = ContextCompat.checkSelfPermission(
        context, Manifest.permission.READ_CALENDAR
    ) == PackageManager.PERMISSION_GRANTED

    /** Meetings from the start of today for [days] days, at most 200. All-day events carry no time. */
    fun meetings(days: Long): List<ComingItem> {
        // Without READ_CALENDAR the board shows tax dates only, and no error is raised.
        if (!hasCalendar()) return emptyList()
        val zone = ZoneId.systemDefault()
        val start = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli()
        // The window is counted in fixed 24-hour days from local midnight, so across a
        // daylight-saving change the end can land an hour off midnight.
        val end = start + days * 24 * 60 * 60 * 1000L
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
            .also {
                ContentUris.appendId(it, start)
                ContentUris.appendId(it, end)
            }
            .build()
        val cols = arrayOf(
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.EVENT_LOCATION
        )
        val out = mutableListOf<ComingItem>()
        // Any failure in the query or while reading rows is swallowed; rows added before it are
        // still returned.
        runCatching {
            context.contentResolver.query(uri, cols, null, null,
                "${CalendarContract.Instances.BEGIN} ASC")?.use { c ->
                while (c.moveToNext() && out.size < 200) {
                    val allDay = c.getInt(2) == 1
                    // All-day instances are stored in UTC; timed ones in the
                    // device's own zone.
                    val dt = if (allDay)
                        // Reading an all-day BEGIN in UTC keeps its calendar date; reading it in a
                        // zone west of UTC would move it back one day.
                        LocalDateTime.ofInstant(Instant.ofEpochMilli(c.getLong(1)), ZoneOffset.UTC)
                    else
                        LocalDateTime.ofInstant(Instant.ofEpochMilli(c.getLong(1)), zone)
                    out += ComingItem(
                        date = dt.toLocalDate(),
                        title = c.getString(0)?.takeIf { it.isNotBlank() } ?: "Busy",
                        detail = c.getString(3)?.trim().orEmpty(),
                        isTax = false,
                        // All-day rows carry no time.
                        time = if (allDay) null else dt
                    )
                }
            }
        }
        return out
    }

    // ── the board ───────────────────────────────────────────────────────────

    /**
     * Tax obligations within [days] of [today] for the own business and/or
     * the clients; obligations whose payment date has already passed are
     * dropped.
     */
    fun taxDates(days: Int, withOwnBusiness: Boolean, withClients: Boolean, today: LocalDate = LocalDate.now()): List<ComingItem> {
        val profiles = listOfNotNull(if (withOwnBusiness) ownBusiness() else null) +
            if (withClients) clients() else emptyList()
        // A client whose obligation has a payment date before today contributes nothing, even when
        // its return date is still ahead.
        return profiles.flatMap { c ->
            Obligations.obligationsFor(c.profile, today, days)
                .filter { !it.effectivePaymentDue.isBefore(today) }
                .flatMap { o -> taxItems(c, o, today) }
        }
    }

    /**
     * The rows an obligation contributes: a single "file and pay" row when
     * the return and payment fall on the same day, otherwise a return row
     * (dropped once its date has passed) and a payment row.
     */
    private fun taxItems(c: Client, o: Obligations.Obligation, today: LocalDate): List<ComingItem> {
        val head = when (o.taxHead) {
            // For QPD the label's last word is cut off, so "QPD 2 2025" reads as "QPD 2".
            Obligations.TaxHead.QPD -> o.periodLabel.substringBeforeLast(" ")
            Obligations.TaxHead.ITF12C -> "Income tax return"
            else -> "${o.taxHead.label}, ${o.periodLabel}"
        }
        val moved = if (o.moved) " (moved off a weekend)" else ""
        // Filing and payment are compared after any move off a weekend, so two due dates that land
        // on the same working day merge into one row.
        return if (o.effectiveReturnDue == o.effectivePaymentDue) {
            listOf(ComingItem(o.effectiveReturnDue, c.name, "$head, file and pay$moved", isTax = true))
        } else {
            listOfNotNull(
                ComingItem(o.effectiveReturnDue, c.name, "$head, return due$moved", isTax = true)
                    .takeIf { !it.date.isBefore(today) },
                ComingItem(o.effectivePaymentDue, c.name, "$head, payment due$moved", isTax = true)
            )
        }
    }

    /** Tax + meetings, ordered by date, then time, with tax rows first on ties. */
    fun coming(days: Int, withOwnBusiness: Boolean, withClients: Boolean): List<ComingItem> =
        (taxDates(days, withOwnBusiness, withClients) + meetings(days.toLong()))
            .sortedWith(compareBy({ it.date }, { it.time ?: it.date.atStartOfDay() }, { !it.isTax }))

    // ── persistence ─────────────────────────────────────────────────────────

    private fun read(f: File): List<JSONObject> = runCatching {
        // A missing file, bad JSON or any non-object element makes the whole list read as empty.
        val a = JSONArray(f.readText())
        (0 until a.length()).map { a.getJSONObject(it) }
    }.getOrDefault(emptyList())

    /** Write-then-rename, so a torn write can't erase the stored list. */
    private fun write(f: File, items: List<JSONObject>) {
        val tmp = File(f.parentFile, "${f.name}.tmp")
        tmp.writeText(JSONArray(items).toString())
        // If the rename fails, the old file is deleted and the rename retried; a failure between
        // the two leaves only the .tmp file, which read() never looks at, so the list then reads
        // as empty.
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
    }

    companion object {
        /**
         * Digits-only WhatsApp number, or null when [phone] is shorter than
         * nine digits. A leading `+` keeps the number as typed, a leading `00`
         * is dropped, and a leading `0` is replaced with `263`.
         */
        fun waNumber(phone: String?): String? {
            // Spaces, dashes and brackets are removed, but a '+' is kept so the check below can tell
            // the number was typed with it.
            val typed = phone.orEmpty().filter { it.isDigit() || it == '+' }
            val digits = typed.trimStart('+').filter { it.isDigit() }
            val canonical = when {
                digits.isEmpty() -> null
                // With a leading '+', the country code is taken as typed, so "+263 77…" becomes
                // "26377…" and no zero is swapped.
                typed.startsWith("+") -> digits
                digits.startsWith("00") -> digits.drop(2)
                // A local number such as "0771234567" becomes "263771234567"; a single zero is
                // dropped before the 263 is prefixed.
                digits.startsWith("0") -> "263" + digits.drop(1)
                else -> digits
            }
            // The length check runs after the prefix rewrite, so "0" plus eight digits passes as
            // twelve digits.
            return canonical?.takeIf { it.length >= 9 }
        }
    }
}
