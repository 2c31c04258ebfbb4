package com.garrivik.launcher.site

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

/**
 * Limits applied to photos attached to a site note.
 */
const val MAX_PHOTO_CHARS = 600_000
const val MAX_PHOTOS = 4
const val SITE_NOTE_KIND = "decima.site-note"

/** ISO-local-minute, yyyy-MM-dd'T'HH:mm. */
private val MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")
/**
 * Minute precision, so two notes made in the same minute carry the same stamp.
 */
fun minuteNow(now: LocalDateTime = LocalDateTime.now()): String = now.format(MINUTE)

/**
 * Turn what was scanned into the code we look up: trims, drops an optional
 * "EQ:" prefix (any case) and upper-cases the rest.
 */
fun readScan(text: String): String =
    text.trim().replace(Regex("^EQ:", RegexOption.IGNORE_CASE), "").trim().uppercase()

/**
 * Hours are kept in tenths (252.8 hrs = 2528). Accepts a single decimal place
 * only; commas and spaces are ignored. Returns null for anything that isn't
 * cleanly a reading.
 */
fun parseHours(text: String): Int? {
    // Up to seven whole digits and at most one decimal, so "12.34" or "1e3" is rejected and the
    // result stays well inside Int range.
    val ok = Regex("^\\d{1,7}(\\.\\d)?$").matches(text.trim().replace(",", "").replace(" ", ""))
    if (!ok) return null
    // Split after the same cleanup as the match, so "1,234.5" gives parts "1234" and "5", which is
    // 12345 tenths.
    val parts = text.trim().replace(",", "").replace(" ", "").split(".")
    return parts[0].toInt() * 10 + (parts.getOrNull(1) ?: "0").toInt()
}

/** And back again, to quote a reading the way it is read: 1527 → "152.7". */
fun showHours(tenths: Int): String {
    // UK grouping gives "1,234" for 12345 tenths, shown as "1,234.5"; parseHours strips the comma
    // back out.
    val whole = String.format(Locale.UK, "%,d", tenths / 10)
    val frac = tenths % 10
    return if (frac == 0) whole else "$whole.$frac"
}

internal fun JSONObject.arr(k: String): List<JSONObject> {
    val a = optJSONArray(k) ?: return emptyList()
    return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
}
internal fun JSONObject.strOrNull(k: String): String? =
    if (isNull(k)) null else optString(k).ifEmpty { null }
internal fun JSONObject.intOrNull(k: String): Int? =
    if (isNull(k) || !has(k)) null else optInt(k)
