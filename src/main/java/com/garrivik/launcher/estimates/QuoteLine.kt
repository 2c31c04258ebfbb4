package com.garrivik.launcher.estimates

import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * One priced line of a quote. Money is in minor units, quantity in milli-units, and [vatRate] is
 * the rate that applies to the line in basis points (0 when no VAT is charged on it).
 */
data class QuoteLine(
    val productId: String,
    val name: String,
    val quantityMilli: Long,
    val basePrice: Long,
    val discount: Long,
    val lineTotal: Long,
    val vatAmount: Long,
    val vatCode: Pricing.VatCode,
    val vatRate: Int,
    val priceIncludes: Boolean,
) {
    /** The line as it travels in the estimate, using the same keys that [of] reads. */
    fun toJson(): JSONObject = JSONObject()
        .put("product_id", productId)
        .put("name", name)
        .put("quantity_milli", quantityMilli)
        .put("unit_price_minor", basePrice)
        .put("discount_minor", discount)
        .put("line_total_minor", lineTotal)
        .put("vat_minor", vatAmount)
        .put("vat_code", vatCode.json)
        .put("vat_rate_bp", vatRate)
        .put("price_includes_vat", priceIncludes)

    companion object {
        fun of(o: JSONObject): QuoteLine = QuoteLine(
            productId = o.getString("product_id"),
            name = o.getString("name"),
            quantityMilli = o.getLong("quantity_milli"),
            basePrice = o.getLong("unit_price_minor"),
            discount = o.getLong("discount_minor"),
            lineTotal = o.getLong("line_total_minor"),
            vatAmount = o.getLong("vat_minor"),
            vatCode = Pricing.VatCode.of(o.getString("vat_code")),
            vatRate = o.getInt("vat_rate_bp"),
            priceIncludes = o.getBoolean("price_includes_vat"),
        )

        /** A line for [item] at the given quantity, price each and discount, priced with the
         *  profile's VAT settings. */
        fun priced(item: PriceItem, quantityMilli: Long, unitPrice: Long, discount: Long, profile: Profile): QuoteLine {
            val line = Pricing.price(
                unitPrice, quantityMilli, discount, item.vatCode,
                profile.pricesIncludeVat, profile.vatRegistered, profile.standardRateBp,
            )
            return QuoteLine(
                productId = item.id,
                name = item.name,
                quantityMilli = quantityMilli,
                basePrice = unitPrice,
                discount = discount,
                lineTotal = line.lineTotal,
                vatAmount = line.vatAmount,
                vatCode = item.vatCode,
                vatRate = (Pricing.rateFor(item.vatCode, profile.vatRegistered, profile.standardRateBp) * 10_000).roundToInt(),
                priceIncludes = profile.pricesIncludeVat,
            )
        }
    }
}
