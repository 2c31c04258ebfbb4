package com.garrivik.launcher.relay

import org.json.JSONObject

/**
 * The till's answer to a submitted estimate. Only "decima.estimate-receipt"
 * bodies are accepted; [taken] tells whether the till took the estimate, and
 * [reason] carries its explanation when given.
 */
data class TillReceipt(
    val estimateId: String?,
    val number: String?,
    val taken: Boolean,
    val reason: String?,
    val at: String
) {
    companion object {
        /**
         * Any parse or kind failure comes back as a failed Result rather than a thrown exception,
         * so callers must check it.
         */
        fun parse(text: String): Result<TillReceipt> = runCatching {
            val json = JSONObject(text)
            if (json.optString("kind") != "decima.estimate-receipt") {
                error("Not a receipt from the till.")
            }
            TillReceipt(
                estimateId = if (json.isNull("estimateId")) null else json.optString("estimateId"),
                number = if (json.isNull("number")) null else json.optString("number"),
                taken = json.optString("status") == "taken",
                reason = if (json.isNull("reason")) null else json.optString("reason"),
                at = json.optString("at")
            )
        }
    }
}
