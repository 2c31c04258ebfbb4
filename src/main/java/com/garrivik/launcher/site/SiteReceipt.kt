package com.garrivik.launcher.site

import org.json.JSONObject

/**
 * The answer to a site note: either taken, with a number, or refused,
 * with a reason.
 */
data class SiteReceipt(
    val ref: String,
    val taken: Boolean,
    val number: String?,
    val reason: String?,
    val at: String,
) {
    companion object {
        const val KIND = "decima.site-receipt"

        fun parse(text: String): Result<SiteReceipt> = runCatching {
            val o = JSONObject(text)
            // A missing kind reads as an empty string, which fails this check.
            if (o.optString("kind") != KIND) error("Not a receipt for a site note.")
            SiteReceipt(
                ref = o.getString("ref"),
                taken = o.optString("status") == "taken",
                number = o.strOrNull("number"),
                reason = o.strOrNull("reason"),
                at = o.optString("at"),
            )
        }
    }
}
