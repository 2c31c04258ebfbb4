package com.garrivik.launcher.estimates

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * On-device store for the estimate app. One JSON file per quote
 * (`filesDir/estimates/<id>.json`), a reusable customer list
 * (`filesDir/customers.json`), the operator's [Profile]
 * (`filesDir/profile.json`), and the next number in a private SharedPreferences
 * file. Files are written atomically (write temp, rename over), and the next
 * number is committed synchronously.
 */
class EstimateBook(context: Context) {
    private val dir = File(context.filesDir, "estimates").apply { mkdirs() }
    private val profileFile = File(context.filesDir, "profile.json")
    private val customersFile = File(context.filesDir, "customers.json")
    private val prefs: SharedPreferences = context.getSharedPreferences("estimates", Context.MODE_PRIVATE)

    fun profile(): Profile? =
        runCatching { Profile.parse(profileFile.readText()).getOrNull() }.getOrNull()

    fun saveProfile(text: String): Result<Profile> {
        val parsed = Profile.parse(text)
        // Only a profile that parses is written. A failed parse leaves the old file alone and
        // returns the error.
        parsed.onSuccess { write(profileFile, it.raw.toString()) }
        return parsed
    }

    /** Plain-text profile note, kept in its own pref. */
    fun profileNote(): String? = prefs.getString("profileNote", null)

    fun saveProfileNote(note: String) {
        prefs.edit().putString("profileNote", note).apply()
    }

    fun quotes(): List<Quote> {
        // listFiles returns null when the directory can't be read. Files that fail to parse are
        // skipped silently, and the newest quotes come first.
        return (dir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull { runCatching { Quote.of(JSONObject(it.readText())) }.getOrNull() }
            .sortedByDescending { it.createdAt }
    }

    fun quote(id: String): Quote? {
        return runCatching { Quote.of(JSONObject(File(dir, "$id.json").readText())) }.getOrNull()
    }

    fun save(q: Quote) {
        write(File(dir, "${q.id}.json"), q.toJson().toString())
    }

    fun delete(id: String) {
        File(dir, "$id.json").delete()
    }

    /** Claims the current next number and advances it. */
    fun takeNumber(): String {
        // Reading and writing are separate steps, so two callers running at once could both claim
        // the same number. Starts at 1 when nothing is stored yet.
        val seq = prefs.getInt("next", 1)
        // Uses commit rather than apply, so the advanced number is on disk before this number is
        // handed out.
        prefs.edit().putInt("next", seq + 1).commit()
        return Quote.number(seq)
    }

    fun customers(): List<Customer> {
        // A missing or unreadable customers file yields an empty list, so the next save starts the
        // file over.
        val all = runCatching { JSONArray(customersFile.readText()).objects().map { Customer.of(it) } }
            .getOrDefault(emptyList())
        return all.sortedBy { it.name.lowercase() }
    }

    fun saveCustomer(c: Customer) {
        // Saving replaces any customer with the same id instead of adding a duplicate. The new
        // entry goes last, but customers() sorts by name when read.
        val all = customers().filter { it.id != c.id } + c
        write(customersFile, JSONArray(all.map { it.toJson() }).toString())
    }

    private fun write(f: File, text: String) {
        // Write-to-temp-then-rename: a crash mid-save can't clobber the last
        // good copy. Falls back to delete-then-rename where rename won't
        // overwrite.
        val tmp = File(f.parentFile, "${f.name}.tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(f)) {
            f.delete()
            tmp.renameTo(f)
        }
    }

    companion object {
        fun newId(): String = UUID.randomUUID().toString()

        /**
         * Uses the zone offset, e.g. 2024-05-01T09:30:00+02:00, so the stored text sorts by its
         * characters.
         */
        fun now(): String = ZonedDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

        fun today(): String = LocalDate.now(ZoneId.systemDefault()).toString()

        /** Thirty days from today, the default validity date. */
        fun defaultValidUntil(): String =
            LocalDate.now(ZoneId.systemDefault()).plusDays(30).toString()
    }
}

internal fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

/**
 * Expects an even length of hex digits. Any other character makes toInt throw.
 */
internal fun String.fromHex(): ByteArray =
    chunked(2).map { it.toInt(16).toByte() }.toByteArray()
