/*
 * Turns a JSON text into an immutable Pulse snapshot of a shop's day and tells whether that
 * snapshot is stale. parse first checks the document's kind and version, then reads the required
 * fields with throwing getters and the optional sections with lenient opt getters. Fiscal and
 * Kitchen are built only when their JSON objects are present. late measures the snapshot's own
 * timestamp against a clock the caller supplies.
 */
package com.garrivik.launcher.relay

import java.time.Duration
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pulse — a snapshot of a shop's day, parsed from a "decima.shop-pulse"
 * JSON document (version 1).
 */
data class Pulse(
    val at: Instant,
    val date: String,
    val business: String,
    val currency: String,
    val takingsMinor: Long,
    val salesCount: Int,
    val byMethod: List<Pair<String, Long>>,
    val fiscal: Fiscal?,
    val vatRegistered: Boolean,
    val licenceStatus: String?,
    val licenceDaysLeft: Int?,
    /** Null when the pulse carries no kitchen section. */
    val kitchen: Kitchen? = null,
) {
    /**
     * dayNo is null both when the key is absent and when it holds JSON null, because isNull treats
     * the two alike; dayOpen defaults to false and receiptsWaiting to 0.
     */
    data class Fiscal(
        val dayNo: Int?,
        val dayOpen: Boolean,
        val receiptsWaiting: Int,
        val lastReceiptAt: String?,
    )

    /** The shop's kitchen report numbers. */
    data class Kitchen(
        val openTables: Int,
        val owedMinor: Long,
        /** Plates served, in milli-plates. */
        val platesMilli: Long,
        /** Null when the pulse has no value for it. */
        val realBp: Int?,
        /** Null when the pulse has no value for it. */
        val recipeBp: Int?,
        val targetBp: Int,
        val wasteMinor: Long,
    )

    companion object {
        /**
         * Any exception thrown inside, whether from a missing required key, a bad timestamp or the
         * kind check, becomes Result.failure rather than escaping. For example, a document without
         * takingsMinor makes getLong throw, and the caller gets a failure.
         */
        fun parse(text: String): Result<Pulse> = runCatching {
            val o = JSONObject(text)
            // A missing kind reads as an empty string and a missing version as 0, so a document
            // lacking either field is rejected.
            if (o.optString("kind") != KIND || o.optInt("version") != 1)
                error("Not a shop pulse this phone understands.")
            // An absent byMethod array gives an empty list, but every entry that is present must
            // carry both method and minor, or the whole parse fails.
            val byM = o.optJSONArray("byMethod") ?: JSONArray()
            // Currency falls back to "USD". In a kitchen section, targetBp falls back to 3500 and
            // the other counts fall back to 0.
            Pulse(
                at = Instant.parse(o.getString("at")),
                date = o.getString("date"),
                business = o.getString("business"),
                currency = o.optString("currency", "USD"),
                takingsMinor = o.getLong("takingsMinor"),
                salesCount = o.getInt("salesCount"),
                byMethod = (0 until byM.length()).map { i ->
                    val m = byM.getJSONObject(i)
                    // The pairs keep the order in which they appear in the JSON array.
                    m.getString("method") to m.getLong("minor")
                },
                fiscal = o.optJSONObject("fiscal")?.let { f ->
                    Fiscal(
                        dayNo = if (f.isNull("dayNo")) null else f.getInt("dayNo"),
                        dayOpen = f.optBoolean("dayOpen"),
                        receiptsWaiting = f.optInt("receiptsWaiting"),
                        lastReceiptAt = if (f.isNull("lastReceiptAt")) null else f.optString("lastReceiptAt"),
                    )
                },
                vatRegistered = o.optBoolean("vatRegistered"),
                licenceStatus = o.optJSONObject("licence")?.optString("status"),
                licenceDaysLeft =
                    o.optJSONObject("licence")?.let { l -> if (l.isNull("daysLeft")) null else l.getInt("daysLeft") },
                kitchen = o.optJSONObject("kitchen")?.let { k ->
                    Kitchen(
                        openTables = k.optInt("openTables"),
                        owedMinor = k.optLong("owedMinor"),
                        platesMilli = k.optLong("platesMilli"),
                        realBp = if (k.isNull("realBp") || !k.has("realBp")) null else k.getInt("realBp"),
                        recipeBp = if (k.isNull("recipeBp") || !k.has("recipeBp")) null else k.getInt("recipeBp"),
                        targetBp = k.optInt("targetBp", 3500),
                        wasteMinor = k.optLong("wasteMinor"),
                    )
                },
            )
        }

        /**
         * parse accepts a document only when its kind field equals this value exactly.
         */
        const val KIND = "decima.shop-pulse"
    }

    /** Older than 45 minutes counts as late. */
    fun late(now: Instant): Boolean = Duration.between(at, now) > Duration.ofMinutes(45)
}
