/*
 * Turns one job's JSON object into an immutable record of its money figures, over-budget bills and
 * on-site plant. The companion factory reads each key by name and builds the nested row types from
 * two arrays, so one malformed required field fails the whole parse.
 */
package com.garrivik.launcher.site

import org.json.JSONObject

data class JobFigures(
    val id: String,
    val number: String,
    val title: String,
    val status: String,
    val customer: String?,
    val adjustedMinor: Long,
    val certifiedGrossMinor: Long,
    val certifiedLabel: String?,
    val invoicedMinor: Long,
    val paidMinor: Long,
    val owedMinor: Long,
    val owedDueOn: String?,
    val retentionHeldMinor: Long,
    val costToDateMinor: Long,
    val marginToDateBp: Int?,
    val forecastMarginMinor: Long,
    val forecastMarginBp: Int?,
    val overBills: List<OverBill>,
    val onSite: List<OnSite>,
) {
    /**
     * Each row comes from one entry of the overBills array, kept in array order.
     */
    data class OverBill(val billNo: Int?, val title: String, val overMinor: Long, val forecastMinor: Long, val budgetMinor: Long)
    data class OnSite(val fleetNo: String, val name: String, val since: String, val number: String, val owned: Boolean)

    companion object {
        /**
         * Only id, number and each onSite fleetNo use getString, which throws JSONException when
         * the key is missing. Other text fields use optString and fall back to an empty string,
         * absent numbers become 0 and an absent owned becomes false, so a missing figure looks the
         * same as a real zero.
         */
        fun of(o: JSONObject): JobFigures = JobFigures(
            id = o.getString("id"),
            number = o.getString("number"),
            title = o.optString("title"),
            status = o.optString("status"),
            customer = o.strOrNull("customer"),
            adjustedMinor = o.optLong("adjustedMinor"),
            certifiedGrossMinor = o.optLong("certifiedGrossMinor"),
            certifiedLabel = o.strOrNull("certifiedLabel"),
            invoicedMinor = o.optLong("invoicedMinor"),
            paidMinor = o.optLong("paidMinor"),
            owedMinor = o.optLong("owedMinor"),
            owedDueOn = o.strOrNull("owedDueOn"),
            retentionHeldMinor = o.optLong("retentionHeldMinor"),
            costToDateMinor = o.optLong("costToDateMinor"),
            marginToDateBp = o.intOrNull("marginToDateBp"),
            forecastMarginMinor = o.optLong("forecastMarginMinor"),
            forecastMarginBp = o.intOrNull("forecastMarginBp"),
            overBills = o.arr("overBills").map { b ->
                OverBill(b.intOrNull("billNo"), b.optString("title"), b.optLong("overMinor"),
                    b.optLong("forecastMinor"), b.optLong("budgetMinor"))
            },
            onSite = o.arr("onSite").map { s ->
                OnSite(s.getString("fleetNo"), s.optString("name"), s.optString("since"),
                    s.optString("number"), s.optBoolean("owned"))
            },
        )
    }
}
