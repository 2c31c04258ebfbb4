/*
 * Reads an exported business profile from JSON into typed fields and a list of price items, all
 * taken from raw once at construction. parse checks the kind and version markers first, then
 * builds the Profile inside runCatching, so unreadable text, a wrong marker or a missing required
 * field all come back as a failed Result rather than a throw.
 */
package com.garrivik.launcher.estimates

import org.json.JSONArray
import org.json.JSONObject

/**
 * The business profile exported from the POS, with its products read as
 * price items.
 */
class Profile(val raw: JSONObject) {

    val business: JSONObject = raw.getJSONObject("business")
    val branch: JSONObject = raw.getJSONObject("branch")
    val paymentDetails: JSONArray = raw.optJSONArray("paymentDetails") ?: JSONArray()

    val businessId: String = business.getString("id")
    val name: String = business.getString("name")
    val tradingName: String? = business.str("trading_name")

    val vatRegistered: Boolean = business.optBoolean("vat_registered", false)
    /**
     * An absent flag counts as VAT-inclusive, so Pricing.price takes VAT out of list prices
     * instead of adding it on top.
     */
    val pricesIncludeVat: Boolean = business.optBoolean("prices_include_vat", true)
    val currency: String = business.optString("base_currency", "USD")
    /**
     * The rate is in basis points, so the default 1550 becomes 0.155 in Pricing.rateFor.
     */
    val standardRateBp: Int = raw.optInt("standardRateBp", 1550)
    val exportedAt: String = raw.optString("exportedAt")

    val products: List<PriceItem> = raw.optJSONArray("products").objects().map {
        // Each product needs id, name and selling_price, or the get call throws and parse fails.
        PriceItem(
            id = it.getString("id"),
            name = it.getString("name"),
            sku = it.optString("sku"),
            category = it.str("category"),
            unit = it.optString("unit", "each"),
            price = it.getLong("selling_price"),
            vatCode = Pricing.VatCode.of(it.optString("vat_code", "standard")),
            hsCode = it.str("hs_code"),
        )
    }

    companion object {
        fun parse(text: String): Result<Profile> = runCatching {
            // The inner catch swaps the parser's message for one meant for the user.
            val raw = runCatching { JSONObject(text) }.getOrElse {
                throw IllegalStateException("This file could not be read. Save it from Decima POS again.")
            }
            if (raw.optString("kind") != PROFILE_KIND) {
                throw IllegalStateException("This is not a business profile from Decima POS.")
            }
            if (raw.optInt("version") != PHONE_LINK_VERSION) {
                throw IllegalStateException("This profile is from a different version of Decima POS. Update both, then copy it again.")
            }
            Profile(raw)
        }
    }
}
