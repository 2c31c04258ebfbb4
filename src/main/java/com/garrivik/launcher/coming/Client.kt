/*
 * Holds one client's contact and tax settings and converts them to and from JSON, writing null
 * fields as JSON null so that of reads them back as null.
 */
package com.garrivik.launcher.coming

import java.util.UUID
import org.json.JSONObject

data class Client(
    val id: String,
    val name: String,
    val phone: String?,
    val vatCategory: Obligations.VatCategory?,
    val operatesPayroll: Boolean,
    val yearEnd: String,
) {
    /**
     * Rebuilt on every read, so it always matches the current VAT category, payroll flag and year
     * end.
     */
    val profile: Obligations.Profile
        get() = Obligations.Profile(vatCategory, operatesPayroll, yearEnd)

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("phone", phone ?: JSONObject.NULL)
        .put("vatCategory", vatCategory?.name ?: JSONObject.NULL)
        .put("operatesPayroll", operatesPayroll)
        .put("yearEnd", yearEnd)

    companion object {
        // A missing operatesPayroll reads as false and a missing yearEnd as "12-31", while an
        // unknown vatCategory name makes valueOf throw IllegalArgumentException.
        fun of(o: JSONObject) = Client(
            id = o.getString("id"),
            name = o.getString("name"),
            phone = if (o.isNull("phone")) null else o.getString("phone"),
            vatCategory = if (o.isNull("vatCategory")) null
            else Obligations.VatCategory.valueOf(o.getString("vatCategory")),
            operatesPayroll = o.optBoolean("operatesPayroll"),
            yearEnd = o.optString("yearEnd", "12-31"),
        )

        // Each call gets a fresh random id.
        fun blank() = Client(
            id = UUID.randomUUID().toString(),
            name = "",
            phone = null,
            vatCategory = null,
            operatesPayroll = false,
            yearEnd = "12-31",
        )
    }
}
