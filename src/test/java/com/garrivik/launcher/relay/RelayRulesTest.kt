/*
 * Checks the relay's rules without any network. It covers LinkCode.parse against a good code and
 * each kind of refusal, and LinkedShop's write/listOf round trip with old and damaged entries. It
 * also covers Pulse.parse with its defaults and lateness, shopState's pill, and Seal's seal/open
 * round trip with its refusals. Parsers return a Result, and each refusal is checked by its exact
 * user-facing message.
 */
package com.garrivik.launcher.relay

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrivik.launcher.ui.shops.shopState
import java.time.Duration
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RelayRulesTest {

    /**
     * A good link code; the block edits the JSON before it becomes text, so each refusal case
     * changes one field of an otherwise valid code. Its name is empty, which parse turns into "The
     * shop".
     */
    private fun code(change: JSONObject.() -> Unit = {}): String = JSONObject()
        .put("k", "decima.relay-link").put("v", 1).put("u", "https://relay.example/")
        .put("a", "sb_publishable_x").put("s", "shop-1").put("n", "").put("c", "tok")
        .put("t", JSONObject().put("id", "till-1").put("sp", "c3A=").put("bp", "YnA="))
        .apply(change).toString()

    /**
     * The refusal's message, or null when the code parses.
     */
    private fun refusal(text: String?) = LinkCode.parse(text).exceptionOrNull()?.message

    @Test
    fun linkCodeParse() {
        val c = LinkCode.parse(code()).getOrThrow()
        // The trailing slash of the relay address is dropped.
        assertEquals("https://relay.example", c.relayUrl)
        assertEquals("The shop", c.shopName)
        assertEquals(listOf("shop-1", "tok", "till-1", "c3A=", "YnA="),
            listOf(c.shopId, c.token, c.tillId, c.tillSignPub, c.tillBoxPub))

        val notCode = "That is not a link code. At the till: Settings, Phones and pulse, Link a phone."
        // A null input, non-JSON text and a link of another kind all get the same message.
        assertEquals(notCode, refusal(null))
        assertEquals(notCode, refusal("not json"))
        assertEquals(notCode, refusal(code { put("k", "decima.profile-link") }))
        // Only version 1 is accepted.
        assertEquals("This code is from a different version of Decima POS. Update both, then try again.",
            refusal(code { put("v", 2) }))
        val elsewhere = "The code does not point at the Decima relay. Show a new one at the till."
        // An address that is not https is refused.
        assertEquals(elsewhere, refusal(code { put("u", "http://relay.example") }))
        val incomplete = "The code is incomplete. Show a new one at the till."
        assertEquals(incomplete, refusal(code { remove("t") }))
        // A blank token counts as incomplete, like a missing till block.
        assertEquals(incomplete, refusal(code { put("c", " ") }))
    }

    @Test
    fun linkedShopsReadBackAndRefuseDamage() {
        val shops = listOf(
            LinkedShop("s1", "One", "t1", "sp", "bp", "2026-01-02T10:00:00Z"),
            LinkedShop("s2", "Two", "t2", "sp", "bp", "2026-01-03T10:00:00Z", businessId = "b2", lastSeq = 7),
        )
        // write followed by listOf gives back an equal list, businessId and lastSeq included.
        assertEquals(shops, LinkedShop.listOf(LinkedShop.write(shops)))
        // An older entry without businessId or lastSeq reads as null and zero.
        val old = """[{"shopId":"s","name":"N","tillId":"t","tillSignPub":"a","tillBoxPub":"b","linkedAt":"x"}]"""
        assertEquals(LinkedShop("s", "N", "t", "a", "b", "x", null, 0), LinkedShop.listOf(old).single())
        // One entry without a required field empties the whole list, as does damage.
        val bad = """[{"shopId":"s","name":"N","tillId":"t","tillSignPub":"a","tillBoxPub":"b","linkedAt":"x"},{"shopId":"s2"}]"""
        // One entry missing required fields empties the whole list; the good entry is not kept.
        assertTrue(LinkedShop.listOf(bad).isEmpty())
        assertTrue(LinkedShop.listOf("{").isEmpty())
        assertTrue(LinkedShop.listOf(null).isEmpty())
    }

    private val at = Instant.parse("2026-03-04T10:00:00Z")

    /**
     * A valid pulse at a fixed instant; the block edits it before it becomes text.
     */
    private fun pulse(change: JSONObject.() -> Unit = {}) = JSONObject()
        .put("kind", "decima.shop-pulse").put("version", 1).put("at", at.toString())
        .put("date", "2026-03-04").put("business", "Corner Shop").put("takingsMinor", 12345).put("salesCount", 9)
        .apply(change).toString()

    @Test
    fun pulseParseAndLateness() {
        // Every optional block at once.
        val p = Pulse.parse(pulse {
            put("currency", "ZWG")
            put("byMethod", org.json.JSONArray().put(JSONObject().put("method", "cash").put("minor", 100))
                .put(JSONObject().put("method", "ecocash").put("minor", 200)))
            put("fiscal", JSONObject().put("dayNo", JSONObject.NULL).put("receiptsWaiting", 2))
            put("licence", JSONObject().put("status", "valid").put("daysLeft", 12))
            put("kitchen", JSONObject().put("openTables", 3).put("realBp", JSONObject.NULL).put("recipeBp", 2800))
        }).getOrThrow()
        assertEquals("ZWG", p.currency)
        assertEquals(listOf("cash" to 100L, "ecocash" to 200L), p.byMethod)
        // A JSON null dayNo reads as null, and a missing dayOpen reads as false.
        assertEquals(Pulse.Fiscal(null, false, 2, null), p.fiscal)
        assertEquals("valid" to 12, p.licenceStatus to p.licenceDaysLeft)
        // openTables and recipeBp come through; the other positions hold what parse gives for
        // absent or null fields.
        assertEquals(Pulse.Kitchen(3, 0, 0, null, 2800, 3500, 0), p.kitchen)

        val plain = Pulse.parse(pulse()).getOrThrow()
        // Without the optional blocks, currency defaults to USD, byMethod is empty and fiscal and
        // kitchen are null.
        assertEquals("USD", plain.currency)
        assertTrue(plain.byMethod.isEmpty())
        assertNull(plain.fiscal)
        assertNull(plain.kitchen)

        // Late only after 45 minutes; the pill says so before the fiscal count.
        assertFalse(p.late(at + Duration.ofMinutes(45)))
        assertTrue(p.late(at + Duration.ofMinutes(46)))
        // The pill shows the waiting count until the pulse is late, then "Late". With nothing
        // waiting it reads "All sent", and with no fiscal block it is null.
        assertEquals("2 waiting", shopState(p, at + Duration.ofMinutes(5)))
        assertEquals("Late", shopState(p, at + Duration.ofMinutes(46)))
        assertEquals("All sent", shopState(p.copy(fiscal = p.fiscal!!.copy(receiptsWaiting = 0)), at))
        assertNull(shopState(plain, at))

        // Another kind or version, a missing required field, or a half method entry fails it all.
        assertTrue(Pulse.parse(pulse { put("version", 2) }).isFailure)
        assertTrue(Pulse.parse(pulse { put("kind", "decima.shop-pulse2") }).isFailure)
        assertTrue(Pulse.parse(pulse { remove("takingsMinor") }).isFailure)
        assertTrue(Pulse.parse(pulse { put("at", "yesterday") }).isFailure)
        assertTrue(Pulse.parse(pulse {
            put("byMethod", org.json.JSONArray().put(JSONObject().put("method", "card")))
        }).isFailure)
    }

    @Test
    fun sealRoundTripAndRefusals() {
        val phone = Seal.DeviceKeys.generate()
        val till = Seal.DeviceKeys.generate()
        val meta = Seal.Meta("estimate", "shop-1", "phone-1", "till-1", 4)
        // The meta is bound to the body, so opening with any other meta fails.
        val body = Seal.seal(phone, till.boxPubB64, meta, "{\"a\":1}".toByteArray())
        assertEquals("{\"a\":1}", Seal.open(till, phone.signPubB64, meta, body).decodeToString())

        // The secret brings back the same keys.
        val again = Seal.DeviceKeys.fromSecret(phone.secretBytes())
        assertEquals(phone.signPubB64 to phone.boxPubB64, again.signPubB64 to again.boxPubB64)
        assertTrue(runCatching { Seal.DeviceKeys.fromSecret(ByteArray(63)) }.isFailure)

        // Passes only when the block throws SecurityException with exactly this message; returning
        // normally fails the test.
        fun refused(expected: String, block: () -> Unit) {
            try { block(); fail("opened") } catch (e: SecurityException) { assertEquals(expected, e.message) }
        }
        val notForMe = "The package was not sealed for this phone, or was changed on the way."
        // Opened with the sender's own keys instead of the recipient's.
        refused(notForMe) { Seal.open(phone, phone.signPubB64, meta, body) }            // wrong key
        refused(notForMe) { Seal.open(till, phone.signPubB64, meta.copy(seq = 5), body) } // wrong label
        // The right box keys, but checked against a different signing key.
        refused("The package's signature does not match its sender.") {
            Seal.open(till, Seal.DeviceKeys.generate().signPubB64, meta, body)
        }
    }
}
