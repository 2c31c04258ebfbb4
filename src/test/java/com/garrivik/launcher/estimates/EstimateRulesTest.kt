/*
 * Checks the pure rules beneath estimates: pricing, rounding and parsing in Pricing, the JSON
 * round trips of Customer and Quote, the refusals and defaults of Profile, OwnerPin's limits and
 * salted storage, Journey's states, and estimate numbering. Most cases call functions directly and
 * compare results. ownerPin and numbering take the Robolectric application context, because
 * OwnerPin and EstimateBook keep their state in its storage. The companion's profileText builds
 * the profile JSON used here and by EstimatesJobsTest, and the profile helper wraps it so lines
 * can be priced for a registered or unregistered business.
 */
package com.garrivik.launcher.estimates

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrivik.launcher.relay.Journey
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules under the estimates: pricing, the JSON forms, profile refusals, the PIN, the journey
 *  and numbering. */
@RunWith(AndroidJUnit4::class)
class EstimateRulesTest {

    /**
     * Parses profileText for business b1 into a Profile, so a test can choose VAT registration and
     * whether prices include VAT.
     */
    private fun profile(registered: Boolean, includes: Boolean) = Profile(JSONObject(profileText("b1", registered, includes)))

    /**
     * A price list item priced in minor units: 1155 is 11.55, as the VAT-inclusive case in pricing
     * shows.
     */
    private val cement = PriceItem("p1", "Cement", "C1", null, "bag", 1155, Pricing.VatCode.STANDARD, null)

    /**
     * Amounts are Long minor units, quantities are Long thousandths and VAT rates are basis
     * points. For example, valueOfQty(1500, 200) is 1.5 x 200 = 300, and 1550 is 15.5%.
     */
    @Test
    fun pricing() {
        // Half away from zero, both ways.
        assertEquals(3L, Pricing.roundMinor(2.5))
        // Negative halves also round away from zero, to -3 and not -2.
        assertEquals(-3L, Pricing.roundMinor(-2.5))
        // 2.49 is under the half, so it rounds down to 2.
        assertEquals(2L, Pricing.roundMinor(2.49))
        assertEquals(300L, Pricing.valueOfQty(1500, 200))

        // VAT included at 15.5%: 11.55 holds 1.55 of VAT.
        val inc = Pricing.price(1155, 1000, 0, Pricing.VatCode.STANDARD, true, true, 1550)
        // Net is the line total less its VAT: 1155 - 155 = 1000.
        assertEquals(1155L, inc.lineTotal); assertEquals(155L, inc.vatAmount); assertEquals(1000L, inc.net)
        // VAT added on top, after the discount: (2 x 10.00 - 2.00) + 15.5% = 18.00 + 2.79.
        val added = Pricing.price(1000, 2000, 200, Pricing.VatCode.STANDARD, false, true, 1550)
        // The gross unit price is the gross line spread over the quantity: 2079 / 2 = 1039.5,
        // rounded half away from zero to 1040. The discount is therefore folded into it.
        assertEquals(2079L, added.lineTotal); assertEquals(279L, added.vatAmount); assertEquals(1040L, added.unitPriceGross)
        // Zero-rated and exempt items, and a business not registered, carry no VAT.
        for (code in listOf(Pricing.VatCode.ZERO_RATED, Pricing.VatCode.EXEMPT)) {
            // Each code is priced for a registered business with VAT added on top, so only the
            // code keeps VAT off.
            val l = Pricing.price(1000, 1000, 0, code, false, true, 1550)
            assertEquals(1000L, l.lineTotal); assertEquals(0L, l.vatAmount)
        }
        // With registration false, the standard code still adds nothing.
        val unregistered = Pricing.price(1000, 1000, 0, Pricing.VatCode.STANDARD, false, false, 1550)
        assertEquals(1000L, unregistered.lineTotal); assertEquals(0L, unregistered.vatAmount)
        // An unknown code falls back to STANDARD, so a misspelt code is still taxed.
        assertEquals(Pricing.VatCode.STANDARD, Pricing.VatCode.of("misspelt"))
        // The hyphenated text form maps to ZERO_RATED.
        assertEquals(Pricing.VatCode.ZERO_RATED, Pricing.VatCode.of("zero-rated"))

        // Quantities: positive only, commas dropped, three decimals kept.
        assertEquals(1500500L, Pricing.parseQty(" 1,500.5 "))
        // Zero is refused, and so is 0.0004, which is under one thousandth.
        assertNull(Pricing.parseQty("0"))
        assertNull(Pricing.parseQty("0.0004"))
        assertNull(Pricing.parseQty("-1"))
        // Words are not read as numbers.
        assertNull(Pricing.parseQty("two"))
        // Trailing zeros are dropped: 1050 thousandths shows as 1.05 and 2000 as a whole 2.
        assertEquals("1.05", Pricing.formatQty(1050))
        assertEquals("2", Pricing.formatQty(2000))

        // Money: never below zero when read, grouped when written.
        assertEquals(125000L, Pricing.parseMoney("1,250.00"))
        // Money is kept to two decimals with the same half-up rounding: 12.505 becomes 1251.
        assertEquals(1251L, Pricing.parseMoney("12.505"))
        // Unlike a quantity, zero money is accepted. A negative amount or a stray letter is
        // refused.
        assertEquals(0L, Pricing.parseMoney("0"))
        assertNull(Pricing.parseMoney("-1.00"))
        assertNull(Pricing.parseMoney("12,50x"))
        // Thousands are grouped with commas and two decimals are always shown; a small negative
        // amount keeps its sign.
        assertEquals("1,234,567.89", Pricing.money(123456789))
        assertEquals("-0.05", Pricing.money(-5))
        assertEquals("0.00", Pricing.money(0))
    }

    /**
     * Customer and Quote must come back equal from toJson and of, whether their optional fields
     * are filled or null. The derived totals, labels and statuses are checked on the same values.
     */
    @Test
    fun quoteAndCustomerJsonRoundTrip() {
        // Every field is filled. The TIN has ten digits and the VAT number nine, the lengths the
        // checks at the end of this test require.
        val c = Customer("c1", "Chiedza Builders", "+263 77", "a@b.zw", "0123456789", "123456789", "1 Road", "Harare")
        assertEquals(c, Customer.of(c.toJson()))
        // Only id and name are given, so the other fields round-trip as their defaults.
        val bare = Customer("c2", "Tendai")
        assertEquals(bare, Customer.of(bare.toJson()))
        // A record with only an id is refused by throwing.
        assertTrue(runCatching { Customer.of(JSONObject().put("id", "x")) }.isFailure)

        // Priced for a registered business whose prices include VAT, so the line total is the 1155
        // list price.
        val line = Pricing.lineFor(cement, profile(registered = true, includes = true))
        val q = Quote(
            "q1", "EST-M-000007", "b1", "USD", c, "Chiedza Builders", listOf(line, line.copy(discount = 55, lineTotal = 1100, vatAmount = 148)),
            "Deliver to site", "2026-12-12", "2 days", QuoteStatus.ACCEPTED, "2026-03-01T09:00:00+02:00",
            "2026-03-02T09:00:00+02:00", "2026-03-02T10:00:00+02:00", "relay", "refused", "No stock", "2026-03-02T11:00:00Z",
        )
        // The JSON goes through text and back, so the round trip covers serialisation as well.
        assertEquals(q, Quote.of(JSONObject(q.toJson().toString())))
        // Both lines are summed: 1155 + 1100 = 2255 total and 155 + 148 = 303 VAT. The subtotal is
        // total less VAT, 2255 - 303 = 1952.
        assertEquals(2255L, q.total); assertEquals(303L, q.vat); assertEquals(1952L, q.subtotal)
        // Every optional field is cleared, the till receipt fields included, to check that nulls
        // round-trip.
        val enquiry = q.copy(customer = null, customerName = null, notes = null, validUntil = null, leadTime = null,
            status = QuoteStatus.OPEN, sentToTill = null, sentVia = null, tillState = null, tillReason = null, tillAt = null)
        assertEquals(enquiry, Quote.of(enquiry.toJson()))
        // With no customer and no customer name, who gives the enquiry label.
        assertEquals("Enquiry", enquiry.who)
        // The till file alone carries no receipt fields; an old record sent without sentVia was a file.
        val tillFile = q.tillFile()
        assertEquals("decima.phone-estimate", tillFile.getString("kind"))
        assertNull(Quote.of(tillFile).sentToTill)
        assertEquals("file", Quote.of(tillFile.put("sentToTill", "2026-03-02T10:00:00+02:00")).sentVia)
        // An open estimate past its date reads as expired.
        assertEquals("Expired", q.copy(status = QuoteStatus.OPEN).shownStatus("2026-12-13"))
        assertEquals("Open", q.copy(status = QuoteStatus.OPEN).shownStatus("2026-12-12"))
        // Unknown status text falls back to OPEN.
        assertEquals(QuoteStatus.OPEN, QuoteStatus.of("unknown"))
        assertEquals(QuoteStatus.DECLINED, QuoteStatus.of("declined"))

        // Spaces around the TIN are trimmed before counting, and an empty TIN raises no problem.
        assertNull(Customer.tinProblem(" 0123456789 "))
        assertNull(Customer.tinProblem(""))
        assertEquals("TIN must be digits only", Customer.tinProblem("12a"))
        // The message reports the digit count found, here 9 against the 10 required.
        assertEquals("TIN must be exactly 10 digits (this one has 9)", Customer.tinProblem("123456789"))
        assertNull(Customer.vatProblem("123456789"))
        // A VAT number needs nine digits, so this ten-digit one is refused with its count.
        assertEquals("VAT number must be exactly 9 digits (this one has 10)", Customer.vatProblem("1234567890"))
        // This value is also too short, but the digits-only message is the one given.
        assertEquals("VAT number must be digits only", Customer.vatProblem("12-34"))
    }

    /**
     * Profile.parse returns a Result. Each refusal is a failure whose message is shown to the
     * user, so the wording is checked exactly.
     */
    @Test
    fun profileParseRefusals() {
        // Returns the failure's message, or null when parsing succeeds.
        fun refusal(text: String) = Profile.parse(text).exceptionOrNull()?.message
        // Text that is not JSON at all.
        assertEquals("This file could not be read. Save it from Decima POS again.", refusal("not json"))
        // Valid JSON that has a different kind.
        assertEquals("This is not a business profile from Decima POS.", refusal("""{"kind":"decima.relay-link","v":1}"""))
        // The right kind, but version 2 instead of 1.
        assertEquals(
            "This profile is from a different version of Decima POS. Update both, then copy it again.",
            refusal(JSONObject(profileText("b1", true, true)).put("version", 2).toString()),
        )
        // A profile with its branch object removed fails.
        assertTrue(Profile.parse(JSONObject(profileText("b1", true, true)).apply { remove("branch") }.toString()).isFailure)
        val bad = JSONObject(profileText("b1", true, true))
        // One product without selling_price fails the whole profile, not only that item.
        bad.getJSONArray("products").put(JSONObject().put("id", "x").put("name", "No price"))
        assertTrue(Profile.parse(bad.toString()).isFailure)

        // Defaults when the business leaves them out.
        val p = Profile.parse("""{"kind":"decima.phone-profile","version":1,"business":{"id":"b9","name":"Moyo"},"branch":{}}""").getOrThrow()
        assertFalse(p.vatRegistered); assertTrue(p.pricesIncludeVat)
        assertEquals("USD", p.currency); assertEquals(1550, p.standardRateBp)
        assertTrue(p.products.isEmpty()); assertNull(p.tradingName)
    }

    /**
     * Checks the PIN rules, then the hash kept in the owner_pin shared preferences.
     */
    @Test
    fun ownerPin() {
        // Length is checked before content. Three digits, nine digits and the three-character 12a
        // all get the length message.
        assertEquals("Use four to eight digits.", OwnerPin.problem("123"))
        assertEquals("Use four to eight digits.", OwnerPin.problem("123456789"))
        assertEquals("Use four to eight digits.", OwnerPin.problem("12a"))
        // Four characters with a letter pass the length check and then fail on digits.
        assertEquals("Digits only.", OwnerPin.problem("12a4"))
        assertNull(OwnerPin.problem("1234"))
        assertNull(OwnerPin.problem("12345678"))

        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val pin = OwnerPin(ctx)
        // With no PIN set, check returns false.
        assertFalse(pin.isSet())
        assertFalse(pin.check("1234"))
        pin.set("2468")
        assertTrue(pin.isSet())
        assertTrue(pin.check("2468"))
        // A longer PIN that starts with the right digits is refused.
        assertFalse(pin.check("24680"))
        val prefs = ctx.getSharedPreferences("owner_pin", 0)
        // The stored hash is 64 characters and does not contain the PIN itself.
        val first = prefs.getString("hash", null)!!
        assertEquals(64, first.length)
        assertFalse(first.contains("2468"))
        // The same PIN again gets a new salt, so a new hash, and still checks.
        pin.set("2468")
        assertNotEquals(first, prefs.getString("hash", null))
        // A new OwnerPin on the same context checks the PIN, so the check relies on stored
        // preferences and not on the instance that set it.
        assertTrue(OwnerPin(ctx).check("2468"))
    }

    /**
     * Journey.of takes the time sent to the till, the route ("file" or "relay"), the till's answer
     * and the current instant, and returns one state.
     */
    @Test
    fun journey() {
        val now = Instant.parse("2026-03-02T12:00:00Z")
        // Nothing was sent, so the state is NOT_SENT.
        assertEquals(Journey.NOT_SENT, Journey.of(null, null, null, now))
        // Sent as a file with no answer gives FILE.
        assertEquals(Journey.FILE, Journey.of("2026-03-01T09:00:00+02:00", "file", null, now))
        // The relay answers "taken" and "refused" map to AT_TILL and REFUSED.
        assertEquals(Journey.AT_TILL, Journey.of("2026-03-01T09:00:00+02:00", "relay", "taken", now))
        assertEquals(Journey.REFUSED, Journey.of("2026-03-01T09:00:00+02:00", "relay", "refused", now))
        // 24 hours with no answer: the relay has deleted it.
        assertEquals(Journey.WAITING, Journey.of("2026-03-01T14:00:00+02:00", "relay", null, now))
        assertEquals(Journey.NOT_COLLECTED, Journey.of("2026-03-01T13:59:59+02:00", "relay", null, now))
    }

    /**
     * Quote.number pads to six digits but does not cut longer numbers. EstimateBook hands out
     * numbers starting from one.
     */
    @Test
    fun numbering() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        assertEquals("EST-M-000042", Quote.number(42))
        assertEquals("EST-M-1234567", Quote.number(1234567))
        // Two separate EstimateBook objects give 1 and then 2, so the counter is kept in the
        // context's storage and not in the object.
        assertEquals("EST-M-000001", EstimateBook(ctx).takeNumber())
        assertEquals("EST-M-000002", EstimateBook(ctx).takeNumber())
    }

    /**
     * Kept in the companion so that EstimatesJobsTest can import profileText.
     */
    companion object {
        /** A profile as Decima POS writes it. */
        fun profileText(
            business: String,
            registered: Boolean,
            includes: Boolean,
            products: JSONArray = JSONArray()
                .put(JSONObject().put("id", "p1").put("name", "Cement").put("selling_price", 1155).put("sku", "C1"))
                .put(JSONObject().put("id", "p2").put("name", "Sand").put("selling_price", 4000).put("vat_code", "zero-rated")),
            payment: JSONArray = JSONArray().put(JSONObject().put("bank", "CBZ").put("account", "123")),
        ): String = JSONObject()
            .put("kind", "decima.phone-profile").put("version", 1)
            .put("business", JSONObject().put("id", business).put("name", "Moyo Hardware")
                .put("vat_registered", registered).put("prices_include_vat", includes).put("base_currency", "USD"))
            .put("branch", JSONObject().put("name", "Main").put("city", "Harare"))
            .put("paymentDetails", payment)
            .put("exportedAt", "2026-03-01T08:00:00Z")
            .put("products", products)
            .toString()
    }
}
