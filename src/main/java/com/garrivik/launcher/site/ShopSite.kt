package com.garrivik.launcher.site

import com.garrivik.launcher.relay.Pulse
import org.json.JSONObject

/**
 * What a shop's pulse tells this phone beyond the day's takings: the role the till gave it, the
 * currency, the yard and open notes (for site work), the contract figures (for the owner) and the
 * alerts that need the owner.
 */
data class ShopSite(
    val role: PhoneRole,
    val currency: String,
    val site: SiteData?,
    val contracts: List<JobFigures>?,
    val alerts: List<PhoneAlert>,
) {
    companion object {
        // The pulse keys read here, kept in one place so the till's pulses and test data agree.
        const val ROLE = "role"
        const val CURRENCY = "currency"
        const val SITE = "site"
        const val CONTRACTS = "contracts"
        const val ALERTS = "alerts"

        /**
         * Reads the pulse file. A pulse without a known role ("owner" or "site") is not a reading
         * for this phone and fails; site is null without a "site" object, contracts null without
         * a "contracts" array, and missing alerts are none.
         */
        fun parse(text: String): Result<ShopSite> = runCatching {
            val o = JSONObject(text)
            if (o.optString("kind") != Pulse.KIND) error("Not a shop pulse this phone understands.")
            ShopSite(
                role = PhoneRole.valueOf(o.getString(ROLE).uppercase()),
                currency = o.optString(CURRENCY, "USD"),
                site = o.optJSONObject(SITE)?.let { SiteData.of(it) },
                contracts = o.optJSONArray(CONTRACTS)?.let { o.arr(CONTRACTS).map { JobFigures.of(it) } },
                alerts = o.arr(ALERTS).map { a ->
                    PhoneAlert(a.optBoolean("bad"), a.getString("text"), a.strOrNull("detail"), a.optString("areaTitle"))
                },
            )
        }
    }
}
