/*
 * Keeps each linked shop as a JSON object and the whole set as one JSON array string. write joins
 * the entries' toJson objects into that string, and listOf reads it back by passing each element
 * to of.
 */
package com.garrivik.launcher.relay

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A shop the phone has been linked to before, stored as JSON.
 *
 * An entry without [businessId] parses as null.
 */
data class LinkedShop(
    val shopId: String,
    val name: String,
    val tillId: String,
    val tillSignPub: String,
    val tillBoxPub: String,
    val linkedAt: String,
    val businessId: String? = null,
    // How far this shop has been synced. Entries without it parse as zero.
    val lastSeq: Long = 0L,
) {
    /**
     * A missing businessId is written as JSON null, so of reads it back as null rather than as
     * text.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("shopId", shopId)
        .put("name", name)
        .put("tillId", tillId)
        .put("tillSignPub", tillSignPub)
        .put("tillBoxPub", tillBoxPub)
        .put("linkedAt", linkedAt)
        .put("businessId", businessId ?: JSONObject.NULL)
        .put("lastSeq", lastSeq)

    companion object {
        // Any of the six required string fields that is missing or not convertible to a string
        // throws, which makes listOf give up.
        @Throws(JSONException::class)
        fun of(o: JSONObject): LinkedShop = LinkedShop(
            shopId = o.getString("shopId"),
            name = o.getString("name"),
            tillId = o.getString("tillId"),
            tillSignPub = o.getString("tillSignPub"),
            tillBoxPub = o.getString("tillBoxPub"),
            linkedAt = o.getString("linkedAt"),
            businessId = if (o.isNull("businessId")) null else o.optString("businessId"),
            lastSeq = o.optLong("lastSeq"),
        )

        // A null text reads as an empty array. Text that is not an array, or any single bad entry,
        // makes the whole result empty rather than dropping just that entry.
        fun listOf(text: String?): List<LinkedShop> = runCatching {
            val arr = JSONArray(text ?: "[]")
            (0 until arr.length()).map { of(arr.getJSONObject(it)) }
        }.getOrDefault(emptyList())

        // The string this returns is the form listOf reads back.
        fun write(shops: List<LinkedShop>): String =
            JSONArray(shops.map { it.toJson() }).toString()
    }
}
