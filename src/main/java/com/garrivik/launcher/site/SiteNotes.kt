package com.garrivik.launcher.site

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the JSON payloads for site and yard events. Optional text fields
 * are trimmed, and blank ones are sent as JSON null.
 */
object SiteNotes {

    // ── Note types, one per builder, as the note's "type" ────────────────

    const val DISPATCH = "dispatch"
    const val RETURNED = "returned"
    const val RECEIVED = "received"
    const val READING = "reading"
    const val REGISTER = "register"

    // ── Payload builders ──────────────────────────────────────────────────

    /** A plant move out, one entry per [OutLine]. [OutLine.hoursOutTenths]
     *  is null for an item without a meter reading. */
    fun dispatch(
        base: JSONObject,
        destKind: String,
        customerId: String?,
        contractId: String?,
        jobBill: Int?,
        repairer: String?,
        site: String?,
        dueBackOn: String?,
        driver: String?,
        vehicle: String?,
        receivedBy: String?,
        notes: String?,
        transportMinor: Long,
        lines: List<OutLine>,
    ): JSONObject = base.apply {
        put("destKind", destKind)
        // putOpt skips the key entirely when the value is null, so absent ids are omitted rather
        // than sent as JSON null, unlike the putText fields.
        putOpt("customerId", customerId)
        putOpt("contractId", contractId)
        putOpt("jobBill", jobBill)
        putText("repairer", repairer)
        putText("site", site)
        putOpt("dueBackOn", dueBackOn)
        putText("driver", driver)
        putText("vehicle", vehicle)
        putText("receivedBy", receivedBy)
        putText("notes", notes)
        put("transportMinor", transportMinor)
        // Line order follows the list order; an empty list still sends an empty "lines" array.
        put("lines", JSONArray(lines.map { line ->
            JSONObject().put("equipmentId", line.item.id).put("qty", line.qty)
                .put("hoursOutTenths", line.hoursOutTenths ?: JSONObject.NULL)
                .putText("fuel", line.fuel)
                .putText("condition", line.condition)
        }))
    }

    /** Check equipment back in against its dispatch. [BackLine.hoursInTenths]
     *  is the returning meter reading, or null when there is none. */
    fun returned(
        base: JSONObject,
        dispatchId: String,
        collectedBy: String?,
        notes: String?,
        transportMinor: Long,
        lines: List<BackLine>,
    ): JSONObject = base.apply {
        put("dispatchId", dispatchId)
        putText("collectedBy", collectedBy)
        putText("notes", notes)
        put("transportMinor", transportMinor)
        put("lines", JSONArray(lines.map { line ->
            JSONObject().put("dispatchLineId", line.line.id)
                .put("qty", line.qty).put("qtyDamaged", line.qtyDamaged)
                .put("hoursInTenths", line.hoursInTenths ?: JSONObject.NULL)
                .putText("fuel", line.fuel)
                .putText("condition", line.condition)
                .put("toRepair", line.toRepair)
                .put("damageMinor", line.damageMinor)
                .put("fuelMinor", line.fuelMinor)
        }))
    }

    /** Marks a dispatch as received. */
    fun received(base: JSONObject, dispatchId: String): JSONObject = base.put("dispatchId", dispatchId)

    /** A meter reading against a dispatch line. */
    fun reading(base: JSONObject, dispatchLineId: String, hoursTenths: Int): JSONObject =
        base
            .put("dispatchLineId", dispatchLineId)
            .put("hoursTenths", hoursTenths)

    /** A site note with its photos and an optional signature. */
    fun note(
        type: String,
        ref: String,
        recordedAt: String,
        by: String?,
        photos: List<Photo>,
        signature: Signature?,
    ): JSONObject = JSONObject().put("kind", SITE_NOTE_KIND).put("version", 1).apply {
        // The note builds its own object with a fixed kind and version 1 instead of taking a base,
        // so callers cannot supply other header fields.
        put("type", type)
        put("ref", ref)
        put("recordedAt", recordedAt)
        // Trimmed only for the blank test: a non-blank value is sent untrimmed, unlike putText.
        put("by", by?.takeUnless { it.isBlank() } ?: JSONObject.NULL)
        // Photo data and caption go out as given, with no trimming; a null caption or time becomes
        // JSON null.
        put("photos", JSONArray(photos.map { p ->
            JSONObject().put("at", p.at ?: JSONObject.NULL)
                .put("data", p.data).put("caption", p.caption ?: JSONObject.NULL)
        }))
        // The key is always written, as JSON null when there is no signature.
        put("signature", signature?.toJson() ?: JSONObject.NULL)
    }

    /** A daily labour register for a contract, one entry per worker. */
    fun register(base: JSONObject, contractId: String, day: String, notes: String?, workers: List<Worker>): JSONObject =
        base.apply {
            put("contractId", contractId)
            put("day", day)
            putText("notes", notes)
            // A worker carries an employeeId or casual name and id number; absent ones are omitted
            // or sent as null by the same rules as the other fields.
            put("lines", JSONArray(workers.map { w ->
                JSONObject().putOpt("employeeId", w.employeeId)
                    .putText("casualName", w.casualName)
                    .putText("casualIdNo", w.casualIdNo)
                    .putOpt("gradeId", w.gradeId)
                    .putOpt("billNo", w.billNo)
                    .put("hoursTenths", w.hoursTenths)
                    .put("overtimeTenths", w.overtimeTenths)
            }))
        }

    /**
     * hoursOutTenths is null when the item has no meter reading; fuel and condition are trimmed
     * when sent.
     */
    data class OutLine(
        val item: YardItem,
        val qty: Int,
        val hoursOutTenths: Int?,
        val fuel: String,
        val condition: String,
    )

    /**
     * Amounts ending in Minor are in minor currency units, e.g. 1250 for 12.50.
     */
    data class BackLine(
        val line: OpenLine,
        val qty: Int,
        val qtyDamaged: Int,
        val hoursInTenths: Int?,
        val fuel: String,
        val condition: String,
        val toRepair: Boolean,
        val damageMinor: Long,
        val fuelMinor: Long,
    )

    /**
     * hoursTenths and overtimeTenths are tenths of an hour, so 7.5 hours is 75.
     */
    data class Worker(
        val employeeId: String?,
        val casualName: String?,
        val casualIdNo: String?,
        val gradeId: String?,
        val billNo: Int?,
        val hoursTenths: Int,
        val overtimeTenths: Int,
    )

    // ── Plumbing ──────────────────────────────────────────────────────────

    /** Puts trimmed text, or JSON null when the text is null or empty after trimming. */
    private fun JSONObject.putText(k: String, v: String?): JSONObject =
        put(k, v?.trim()?.takeIf { it.isNotEmpty() } ?: JSONObject.NULL)

}
