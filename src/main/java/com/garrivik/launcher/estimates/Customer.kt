package com.garrivik.launcher.estimates

import org.json.JSONException
import org.json.JSONObject

/**
 * A customer on a quote.
 * Tax IDs are optional and strict when given: TIN must be exactly 10 digits, VAT exactly 9 digits.
 */
data class Customer(
    val id: String,
    val name: String,
    val phone: String? = null,
    val email: String? = null,
    val tin: String? = null,
    val vatNumber: String? = null,
    val address: String? = null,
    val city: String? = null,
) {
    companion object {
        /**
         * getString throws JSONException when "id" or "name" is absent, so a payload missing
         * either one yields no Customer at all.
         */
        @Throws(JSONException::class)
        fun of(o: JSONObject): Customer {
            return Customer(
                id = o.getString("id"),
                name = o.getString("name"),
                phone = o.str("phone"),
                email = o.str("email"),
                tin = o.str("tin"),
                vatNumber = o.str("vat_number"),
                address = o.str("address_line1"),
                city = o.str("city"),
            )
        }

        /** Why a TIN is invalid, or null if it's blank (optional) or a valid 10-digit TIN. */
        fun tinProblem(tin: String?): String? {
            // Trimming first means surrounding spaces never count as characters, so " 0123456789 "
            // passes, and an all-space value counts as blank.
            val v = tin?.trim().orEmpty()
            if (v.isEmpty()) return null
            // The digit check runs before the length check, so "12a" is reported as non-digit
            // rather than as the wrong length. isDigit accepts any Unicode digit.
            if (!v.all { it.isDigit() }) return "TIN must be digits only"
            // For example, "123456789" gets "this one has 9".
            if (v.length != 10) return "TIN must be exactly 10 digits (this one has ${v.length})"
            return null
        }

        /** Why a VAT number is invalid, or null if it's blank (optional) or a valid 9-digit VAT. */
        fun vatProblem(vat: String?): String? {
            // Same trimming and check order as tinProblem, with a required length of 9.
            val v = vat?.trim().orEmpty()
            if (v.isEmpty()) return null
            if (!v.all { it.isDigit() }) return "VAT number must be digits only"
            if (v.length != 9) return "VAT number must be exactly 9 digits (this one has ${v.length})"
            return null
        }
    }

    /** The flat JSON payload, using the same keys that [of] reads. */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("phone", phone ?: JSONObject.NULL)
        .put("email", email ?: JSONObject.NULL)
        .put("tin", tin ?: JSONObject.NULL)
        .put("vat_number", vatNumber ?: JSONObject.NULL)
        .put("address_line1", address ?: JSONObject.NULL)
        .put("city", city ?: JSONObject.NULL)
}
