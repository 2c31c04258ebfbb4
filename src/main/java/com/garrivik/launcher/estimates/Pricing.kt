package com.garrivik.launcher.estimates

import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlin.math.sign

/**
 * Line pricing and the text forms of money and quantities.
 *
 *   - every monetary figure is integer minor units (cents);
 *   - rounding is half away from zero;
 *   - quantity is milli-units (QTY_SCALE per unit), so 1.5 is 1500.
 */
object Pricing {

    /** VAT treatment of an item, with its JSON name. Unknown names fall back
     *  to STANDARD. */
    enum class VatCode(val json: String) {
        STANDARD("standard"),
        ZERO_RATED("zero-rated"),
        EXEMPT("exempt");

        companion object {
            /**
             * An unrecognised or misspelt code is priced as STANDARD, so it attracts VAT when the
             * business is registered.
             */
            fun of(json: String): VatCode = entries.firstOrNull { it.json == json } ?: STANDARD
        }
    }

    /** Rounds to the nearest whole minor unit, half away from zero. */
    fun roundMinor(value: Double): Long = (sign(value) * Math.round(abs(value))).roundToLong()

    /** Milli-units of quantity times the unit price, in minor units. */
    fun valueOfQty(milli: Long, unitPrice: Long): Long =
        roundMinor((milli * unitPrice).toDouble() / QTY_SCALE)

    /**
     * 1000 milli-units make one unit, so valueOfQty(1500, 200) is 300.
     */
    const val QTY_SCALE = 1000

    /** The rate that actually applies: only a VAT-registered business charges
     *  VAT, and only on standard-rated items. */
    fun rateFor(code: VatCode, vatRegistered: Boolean, standardRateBp: Int): Double =
        if (vatRegistered && code == VatCode.STANDARD) standardRateBp / 10_000.0 else 0.0

    data class Line(
        val lineTotal: Long,
        val vatAmount: Long,
        val unitPriceGross: Long,
    ) {
        /** Ex-VAT part of the line. */
        val net: Long get() = lineTotal - vatAmount
    }

    /**
     * Prices one line.
     *
     * The discount comes off the quantity value first. With VAT-inclusive
     * prices the VAT is unbundled from that amount; otherwise it is added on
     * top of it.
     */
    fun price(
        unitPrice: Long,
        quantityMilli: Long,
        discount: Long,
        code: VatCode,
        pricesIncludeVat: Boolean,
        vatRegistered: Boolean,
        standardRateBp: Int,
    ): Line {
        // The discount is taken off before VAT, so VAT is charged only on the discounted amount; a
        // discount larger than the value gives a negative line.
        val gross = valueOfQty(quantityMilli, unitPrice) - discount
        val rate = rateFor(code, vatRegistered, standardRateBp)

        val (net, vat) = when {
            rate == 0.0 -> gross to 0L
            pricesIncludeVat -> {
                // With included VAT the ex-VAT part is rounded and VAT is the remainder, so net
                // plus VAT always equals gross exactly. At 1550 bp, gross 1155 gives exVat 1000
                // and VAT 155.
                val exVat = roundMinor(gross / (1 + rate))
                exVat to (gross - exVat)
            }
            else -> gross to roundMinor(gross * rate)
        }
        // With VAT added on top, lineTotal is gross plus VAT; with VAT included, it equals gross.
        val lineTotal = net + vat

        return Line(
            lineTotal = lineTotal,
            vatAmount = vat,
            unitPriceGross = unitGross(lineTotal, quantityMilli),
        )
    }

    /** A new line for [item]: quantity 1 at its list price, with no discount. */
    fun lineFor(item: PriceItem, profile: Profile): QuoteLine = QuoteLine.priced(item, QTY_SCALE.toLong(), item.price, 0, profile)

    /** Gross price per unit; the line total itself when the quantity is zero. */
    fun unitGross(lineTotal: Long, quantityMilli: Long): Long =
        if (quantityMilli == 0L) lineTotal else roundMinor(lineTotal / (quantityMilli / QTY_SCALE.toDouble()))

    // --- quantities ----------------------------------------------------

    fun formatQty(milli: Long): String {
        // Integer division truncates toward zero, so -1500 gives whole -1 and frac 500, which is
        // "-1.5"; -500 gives whole 0 and prints "0.5" without its sign.
        val whole = milli / QTY_SCALE
        val frac = abs(milli % QTY_SCALE)
        if (frac == 0L) return "$whole"
        // 1050 gives frac 50, padded to "050" and trimmed to "05", printing "1.05".
        return "$whole." + frac.toString().padStart(3, '0').trimEnd('0')
    }

    /** Accepts plain or comma-grouped numbers; null for anything that is not
     *  a positive quantity. */
    fun parseQty(text: String): Long? {
        val value = text.trim().replace(",", "").toDoubleOrNull() ?: return null
        // Precision beyond three decimals is rounded away; "0.0004" rounds to zero and is
        // rejected.
        val milli = Math.round(QTY_SCALE * value)
        return if (milli > 0) milli else null
    }

    // --- monetary text --------------------------------------------------

    fun money(minor: Long): String {
        val negative = minor < 0
        val cents = abs(minor)
        // 123456789 cents gives whole "1,234,567" through grouping the reversed digits in threes.
        val whole = (cents / 100).toString().reversed().chunked(3).joinToString(",").reversed()
        return (if (negative) "-" else "") + whole + "." + (cents % 100).toString().padStart(2, '0')
    }

    /** "12.50" or "1,250.00" to minor units; null if unreadable or negative. */
    fun parseMoney(text: String): Long? {
        val cleaned = text.trim().replace(",", "")
        val value = cleaned.toBigDecimalOrNull() ?: return null
        if (value.signum() < 0) return null
        // Half-up rounding on a non-negative value matches roundMinor; "12.505" becomes 1251.
        return value.movePointRight(2).setScale(0, RoundingMode.HALF_UP).toLong()
    }
}
