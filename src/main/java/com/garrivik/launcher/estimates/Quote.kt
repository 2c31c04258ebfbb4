package com.garrivik.launcher.estimates

import com.garrivik.launcher.relay.Journey
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** A phone quote: the estimate document, the till file, and the send/accept fields
 *  layered on the persisted record. */
data class Quote(
    val id: String,
    val number: String,
    val businessId: String,
    val currency: String,
    val customer: Customer?,
    val customerName: String?,
    val lines: List<QuoteLine>,
    val notes: String?,
    val validUntil: String?,
    val leadTime: String?,
    val status: QuoteStatus,
    val createdAt: String,
    val updatedAt: String,
    val sentToTill: String? = null,     // set when handed to the till
    val sentVia: String? = null,        // how it was handed over, e.g. "file"
    val tillState: String? = null,
    val tillReason: String? = null,
    val tillAt: String? = null,
) {
    /**
     * Line totals already include VAT, so subtotal is derived by subtraction: lines totalling 1200
     * with 200 VAT give subtotal 1000. All amounts are minor units.
     */
    val total: Long get() = lines.sumOf { it.lineTotal }
    val vat: Long get() = lines.sumOf { it.vatAmount }
    val subtotal: Long get() = total - vat

    /** Who this quote is for — customer record, else the optional quick name, else "Enquiry". */
    val who: String get() = customer?.name ?: customerName ?: "Enquiry"

    /** What the UI shows: an `Open` quote past its valid-until date reads as Expired. */
    fun shownStatus(today: String): String =
        if (status == QuoteStatus.OPEN && validUntil != null && validUntil < today) "Expired" else status.title

    /**
     * customer_id and converted_sale_id are always written as null here; the customer travels
     * separately in the till file's "customer" field.
     */
    fun estimateJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("number", number)
        .put("customer_name", customer?.name ?: customerName ?: JSONObject.NULL)
        .put("currency", currency)
        .put("lines", JSONArray(lines.map { it.toJson() }))
        .put("subtotal_minor", subtotal)
        .put("vat_minor", vat)
        .put("total_minor", total)
        .put("notes", notes ?: JSONObject.NULL)
        .put("valid_until", validUntil ?: JSONObject.NULL)
        .put("lead_time", leadTime ?: JSONObject.NULL)
        .put("status", status.json)
        .put("created_at", createdAt)
        .put("updated_at", updatedAt)
        .put("customer_id", JSONObject.NULL)
        .put("converted_sale_id", JSONObject.NULL)

    /** The till-file body. */
    fun tillFile(): JSONObject = JSONObject()
        .put("kind", ESTIMATE_KIND)
        .put("version", PHONE_LINK_VERSION)
        .put("businessId", businessId)
        .put("estimate", estimateJson())
        .put("customer", customer?.toJson() ?: JSONObject.NULL)

    /** The persisted record: the till file + the send/accept receipt fields. */
    fun toJson(): JSONObject = tillFile()
        .put("sentToTill", sentToTill ?: JSONObject.NULL)
        .put("sentVia", sentVia ?: JSONObject.NULL)
        .put("tillState", tillState ?: JSONObject.NULL)
        .put("tillReason", tillReason ?: JSONObject.NULL)
        .put("tillAt", tillAt ?: JSONObject.NULL)

    /**
     * Journey is derived on demand from the receipt fields and the given time, never stored; pass
     * a fixed now to get a repeatable result.
     */
    fun journey(now: Instant = Instant.now()): Journey = Journey.of(sentToTill, sentVia, tillState, now)

    /**
     * number(42) gives "EST-M-000042"; sequences past 999999 are not truncated and simply produce
     * a longer number.
     */
    companion object {
        /** Per-phone estimate number: EST-M-NNNNNN. */
        fun number(seq: Int): String = "EST-M-${seq.toString().padStart(6, '0')}"

        /** Parse the persisted record. Tolerant on the receipt fields;
         *  a record without `sentVia` reads as sentVia "file" once sentToTill is set. */
        fun of(o: JSONObject): Quote {
            // The persisted record is the till file plus receipt fields, so the same parser reads
            // both; a bare till file yields null receipt fields.
            val e = o.getJSONObject("estimate")
            // Receipt fields come from the outer record, estimate fields from the nested
            // "estimate" object; getString/getJSONObject throw if a required key is absent, so a
            // malformed record fails the whole parse rather than yielding a partial quote.
            return Quote(
                id = e.getString("id"),
                number = e.getString("number"),
                businessId = o.getString("businessId"),
                currency = e.getString("currency"),
                customer = o.optJSONObject("customer")?.let { Customer.of(it) },
                customerName = e.str("customer_name"),
                lines = e.getJSONArray("lines").objects().map { QuoteLine.of(it) },
                notes = e.str("notes"),
                validUntil = e.str("valid_until"),
                leadTime = e.str("lead_time"),
                status = QuoteStatus.of(e.getString("status")),
                createdAt = e.getString("created_at"),
                updatedAt = e.getString("updated_at"),
                sentToTill = o.str("sentToTill"),
                sentVia = o.str("sentVia") ?: if (o.str("sentToTill") != null) "file" else null,
                tillState = o.str("tillState"),
                tillReason = o.str("tillReason"),
                tillAt = o.str("tillAt"),
            )
        }
    }
}
