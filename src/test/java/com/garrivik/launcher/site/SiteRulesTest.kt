/*
 * Tests the site rules against the fixed site from SitePulse. It covers reading scanned codes and
 * meter hours, the checks for putting a scanned item on a note, the meter check on return, and
 * fitting a signature. It also covers building note JSON and reading site data, job figures and
 * whole pulses. The site is parsed once per test instance and shared by the helpers, which look
 * items up by fleet number and open notes by position in the SitePulse arrays. Parsing failures
 * are checked by exception type through assertFailsJson.
 */
package com.garrivik.launcher.site

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SiteRulesTest {
    /**
     * Every helper below reads this one parse. Reordering the open notes in SitePulse.site would
     * move what site.open[0] and site.open[1] point at.
     */
    private val site = SiteData.of(SitePulse.site())
    private fun item(fleet: String) = site.find(fleet)!!
    private fun line(item: YardItem) = SiteNotes.OutLine(item, 1, null, "", "")
    /**
     * Gives the refusal message of a scan, or null when the scan succeeds, so each refusal case is
     * one assertEquals on the text.
     */
    private fun problem(code: String, already: List<SiteNotes.OutLine> = emptyList()) =
        SiteChecks.scan(site, code, already).exceptionOrNull()?.message

    @Test
    fun readScanAndHours() {
        // readScan is expected to trim the code, drop an eq: prefix in any case and upper-case the
        // rest.
        assertEquals("EX-01", readScan("  eq:ex-01 "))
        assertEquals("EQ-7", readScan("EQ-7"))
        // parseHours returns tenths: 252.8 gives 2528 and 5 gives 50, and a thousands comma is
        // accepted.
        assertEquals(2528, parseHours("252.8"))
        assertEquals(12345, parseHours(" 1,234.5 "))
        assertEquals(50, parseHours("5"))
        // Rejected inputs are empty text, two decimals, an exponent, a negative, a value with too
        // many digits, and a trailing point. Each input is passed as the assertion message, so a
        // failure names the input.
        for (bad in listOf("", "12.34", "1e3", "-4", "12345678", "1.")) assertNull(bad, parseHours(bad))
        // showHours puts the comma back and drops a .0, so 5200 tenths shows as 520. The last line
        // checks that the two functions round-trip.
        assertEquals("1,234.5", showHours(12345))
        assertEquals("520", showHours(5200))
        assertEquals(12345, parseHours(showHours(12345)))
    }

    @Test
    fun scanFindsAndRefuses() {
        assertEquals("e1", SiteChecks.scan(site, " eq:ex-01", emptyList()).getOrThrow().id)
        // A lower-case fleet number in the yard still matches.
        assertEquals("e4", SiteChecks.scan(site, "PROP", emptyList()).getOrThrow().id)
        assertEquals("Scan a label, or type its fleet number.", problem(" EQ: "))
        // An unknown code is reported upper-cased, as read.
        assertEquals("ZZ-9 is not in the till's register. Add it at the till first.", problem("zz-9"))
        assertEquals("EX-01 is on this note already.", problem("EX-01", listOf(line(item("EX-01")))))
        // Counted items may be scanned again.
        assertTrue(SiteChecks.scan(site, "prop", listOf(line(item("prop")))).isSuccess)
        // GEN-4 has inYard 0 and an out entry, so the refusal names its note. PLT-9 below has
        // neither, so it is only reported as not in the yard.
        assertEquals("GEN-4 is out on DN-7. Bring it back on that note first.", problem("GEN-4"))
        assertEquals("PLT-9 is not in the yard.", problem("PLT-9"))
    }

    @Test
    fun meterCheck() {
        // DN-7's generator line went out at 5200 tenths. DN-8's mixer line has no hours out and is
        // not by hours.
        val gen = site.open[0].lines[0]
        val mixer = site.open[1].lines[0]
        assertEquals("Give the reading on the meter, for example 5,200 or 5,200.5.", SiteChecks.meter(gen, null))
        // 5199 tenths is one tenth below 520.0, so it is refused, while an equal reading of 5200
        // passes.
        assertEquals("That is below 520, the meter when it went out.", SiteChecks.meter(gen, 5199))
        assertNull(SiteChecks.meter(gen, 5200))
        // A line with no reading out and no byHours accepts any reading.
        assertNull(SiteChecks.meter(mixer, 3))
    }

    @Test
    fun signatureFit() {
        val by = "  Sam Dube "
        // One scale for both axes: a 500 by 400 pad gives 1.0, so x stays at 500 of 1000.
        val s = Signature.fit(by, "2025-03-03T08:15", listOf(listOf(0f to 0f, 0f to 0f, 500f to 400f, 900f to 500f)), 500f, 400f)!!
        assertEquals("Sam Dube", s.by)
        // The repeated 0,0 point is dropped, and 900,500 is held to the 400 height, so every point
        // stays inside 1000 by 400.
        assertEquals(listOf(listOf(0 to 0, 500 to 400, 900 to 400)), s.strokes)
        // A wide pad scales by height: 2000 by 400 gives 1.0 again; a small pad scales up.
        assertEquals(listOf(listOf(0 to 0, 1000 to 400)), Signature.fit("A", "t", listOf(listOf(0f to 0f, 100f to 40f)), 100f, 40f)!!.strokes)
        // A pad with zero width gives null.
        assertNull(Signature.fit("A", "t", listOf(listOf(1f to 1f, 2f to 2f)), 0f, 40f))
        // A blank signer name gives null.
        assertNull(Signature.fit(" ", "t", listOf(listOf(1f to 1f, 2f to 2f)), 10f, 4f))
        // With only a one-point stroke and a stroke that moves a fraction of a unit, fit gives
        // null.
        assertNull(Signature.fit("A", "t", listOf(listOf(1f to 1f), listOf(3f to 3f, 3.2f to 3.1f)), 1000f, 400f))
        // 1000 points along x, with y cycling from 0 to 399.
        val long = (0 until 1000).map { it.toFloat() to (it % 400).toFloat() }
        val thinned = Signature.fit("A", "t", List(90) { long }, 1000f, 400f)!!
        // Ninety long strokes come back as 80, each thinned to 500 points. The first and last
        // points are kept, and the last is 999,199 because 999 % 400 = 199.
        assertEquals(80, thinned.strokes.size)
        assertEquals(500, thinned.strokes[0].size)
        assertEquals(0 to 0, thinned.strokes[0].first())
        assertEquals(999 to 199, thinned.strokes[0].last())
        val json = s.toJson()
        // Each point is written as a two-element integer array.
        assertEquals("[[0,0],[500,400],[900,400]]", json.getJSONArray("strokes").getJSONArray(0).toString())
    }

    @Test
    fun noteBuilders() {
        val sig = Signature("Sam", "t", listOf(listOf(0 to 0, 1 to 1)))
        // base is a lambda, so each builder below starts from a fresh header object. The blank by
        // is expected to become null.
        val base = { SiteNotes.note(SiteNotes.DISPATCH, "r1", "2025-03-03T08:15", " ", listOf(Photo("t", "AAA", null)), null) }
        val head = base()
        assertEquals(listOf("decima.site-note", 1, "dispatch", "r1"), listOf(head["kind"], head["version"], head["type"], head["ref"]))
        // The signature is written as an explicit JSON null rather than left out: has and isNull
        // are both true.
        assertTrue(head.isNull("by") && head.isNull("signature") && head.has("signature"))
        assertTrue(head.getJSONArray("photos").getJSONObject(0).isNull("caption"))
        assertEquals("Sam", SiteNotes.note("t", "r", "a", "Sam", emptyList(), sig).getJSONObject("signature")["by"])

        val out = SiteNotes.dispatch(base(), "customer", null, "k1", 2, "  ", " 12 Dock Rd ", null, "Joe", null, "Bob", "",
            1500, listOf(SiteNotes.OutLine(item("EX-01"), 1, 25280, " 1/2 ", ""), SiteNotes.OutLine(item("prop"), 5, null, "", "ok")))
        // A null customer and due date are left out entirely, while repairer, vehicle and notes
        // are present as JSON nulls. The two kinds of field are written differently.
        assertFalse(out.has("customerId") || out.has("dueBackOn"))
        assertEquals("k1", out["contractId"]); assertEquals(2, out["jobBill"])
        assertTrue(out.isNull("repairer") && out.isNull("vehicle") && out.isNull("notes"))
        assertEquals("12 Dock Rd", out["site"]); assertEquals(1500L, out.getLong("transportMinor"))
        val l0 = out.getJSONArray("lines").getJSONObject(0)
        // Hours pass through unchanged in tenths, and the fuel text is trimmed.
        assertEquals(listOf<Any>("e1", 1, 25280, "1/2"), listOf(l0["equipmentId"], l0["qty"], l0["hoursOutTenths"], l0["fuel"]))
        // An empty condition becomes null, and the counted line without hours gets a null
        // hoursOutTenths.
        assertTrue(l0.isNull("condition") && out.getJSONArray("lines").getJSONObject(1).isNull("hoursOutTenths"))

        val gen = site.open[0].lines[0]
        val back = SiteNotes.returned(JSONObject(), "d1", "Ann", null, 0,
            listOf(SiteNotes.BackLine(gen, 1, 0, 5300, "Full", "Good", true, 2500, 300)))
        val b0 = back.getJSONArray("lines").getJSONObject(0)
        // The back line takes its dispatchLineId from the open line it was built on (l1), and the
        // money fields come through as longs.
        assertEquals(listOf<Any>("d1", "l1", 5300, true, 2500L, 300L), listOf(back["dispatchId"], b0["dispatchLineId"], b0["hoursInTenths"], b0["toRepair"], b0.getLong("damageMinor"), b0.getLong("fuelMinor")))
        assertEquals("d1", SiteNotes.received(JSONObject(), "d1")["dispatchId"])
        val reading = SiteNotes.reading(JSONObject(), "l1", 5300)
        assertEquals(listOf<Any>("l1", 5300), listOf(reading["dispatchLineId"], reading["hoursTenths"]))
        val reg = SiteNotes.register(JSONObject(), "k1", "2025-03-03", null, listOf(
            SiteNotes.Worker("w1", null, null, "g1", 2, 80, 0), SiteNotes.Worker(null, " Lindo ", "8001", null, null, 75, 15)))
        val w0 = reg.getJSONArray("lines").getJSONObject(0)
        val w1 = reg.getJSONArray("lines").getJSONObject(1)
        assertEquals(listOf<Any>("w1", "g1", 2, 80), listOf(w0["employeeId"], w0["gradeId"], w0["billNo"], w0["hoursTenths"]))
        // A known employee writes casualName as null, while a casual worker leaves employeeId and
        // billNo out entirely. The casual's name is trimmed.
        assertTrue(w0.isNull("casualName") && !w1.has("employeeId") && !w1.has("billNo"))
        assertEquals(listOf<Any>("Lindo", "8001", 15), listOf(w1["casualName"], w1["casualIdNo"], w1["overtimeTenths"]))
    }

    @Test
    fun siteDataOf() {
        // find ignores case: "ex-01" finds EX-01, and "PROP" finds the yard's prop.
        val ex = item("ex-01")
        // A non-counted item with no qtyOwned is expected to read as owning 1.
        assertEquals(listOf<Any?>("e1", false, true, 1, 1, 25280, true), listOf(ex.id, ex.counted, ex.owned, ex.qtyOwned, ex.inYard, ex.hoursTenths, ex.byHours))
        val prop = item("PROP")
        assertTrue(prop.counted && prop.qtyOwned == 50 && prop.hoursTenths == null)
        assertEquals(listOf(OutOn("d1", "DN-7", 1)), item("GEN-4").out)
        val dn7 = site.open[0]
        assertEquals(listOf<Any?>("Bay Builders", "12 Dock Rd", "2025-03-03T08:15", false), listOf(dn7.destination, dn7.site, dn7.outAt, dn7.signed))
        // The counted flag and the outstanding count of 10 come through on the note line too.
        assertTrue(dn7.lines[1].counted && dn7.lines[1].outstanding == 10)
        // A note without a destination reads it as null, not "".
        assertNull(site.open[1].destination)
        assertEquals(listOf(Bill(1, "Preliminaries"), Bill(2, "Groundworks")), site.contracts[0].bills)
        // Lines with hours: by the hour, or with a reading out.
        assertEquals(listOf("l1"), site.metered().map { it.second.id })
        val empty = SiteData.of(JSONObject())
        assertTrue(empty.yard.isEmpty() && empty.open.isEmpty() && empty.grades.isEmpty())
        // A yard item without a fleetNo is expected to throw JSONException rather than be skipped.
        assertFailsJson { SiteData.of(JSONObject("""{"yard":[{"id":"x","name":"n"}]}""")) }
    }

    @Test
    fun jobFiguresAndShopSite() {
        val j = JobFigures.of(SitePulse.contracts().getJSONObject(0))
        assertEquals(JobFigures.OverBill(2, "Groundworks", 450000, 9450000, 9000000), j.overBills[0])
        assertEquals(JobFigures.OnSite("EX-01", "Excavator", "2025-03-01", "DN-5", true), j.onSite[0])
        // Only id and number are given. title defaults to empty, customer and margin to null, and
        // owed to 0. An over-bill without billNo gives null, and an on-site item without owned
        // gives false.
        val bare = JobFigures.of(JSONObject("""{"id":"j","number":"K","overBills":[{"title":"x"}],"onSite":[{"fleetNo":"A"}]}"""))
        assertEquals(listOf<Any?>("", null, 0L, null), listOf(bare.title, bare.customer, bare.owedMinor, bare.marginToDateBp))
        assertNull(bare.overBills[0].billNo); assertFalse(bare.onSite[0].owned)
        // A missing number, and an on-site item without fleetNo below, are expected to throw.
        assertFailsJson { JobFigures.of(JSONObject("""{"id":"j"}""")) }
        assertFailsJson { JobFigures.of(JSONObject("""{"id":"j","number":"K","onSite":[{"name":"x"}]}""")) }

        val owner = ShopSite.parse(SitePulse.pulse("owner", contracts = SitePulse.contracts(), alerts = SitePulse.alerts())).getOrThrow()
        assertEquals(PhoneRole.OWNER, owner.role); assertEquals("ZAR", owner.currency); assertNull(owner.site)
        assertEquals(listOf("K-12", "K-14"), owner.contracts!!.map { it.number })
        assertEquals(PhoneAlert(true, "Certificate 4 is overdue", "Due 1 Mar", "Money"), owner.alerts[0])
        assertNull(owner.alerts[1].detail)
        val onSite = ShopSite.parse(SitePulse.pulse("site", site = SitePulse.site())).getOrThrow()
        // A site pulse without contracts gives null contracts but an empty alerts list.
        assertEquals(PhoneRole.SITE, onSite.role); assertNull(onSite.contracts); assertTrue(onSite.alerts.isEmpty())
        // The site inside the pulse is expected to parse equal to the one SiteData.of built
        // directly.
        assertEquals(site, onSite.site)
        // Each of these cases returns a failed Result instead of throwing: no role, an unknown
        // role, another pulse kind, text that is not JSON, and a site part whose open note lacks
        // its fields.
        assertTrue(ShopSite.parse(SitePulse.pulse(null)).isFailure)
        assertTrue(ShopSite.parse(SitePulse.pulse("boss")).isFailure)
        assertTrue(ShopSite.parse(SitePulse.pulse("site").replace("decima.shop-pulse", "decima.other")).isFailure)
        assertTrue(ShopSite.parse("not json").isFailure)
        assertTrue(ShopSite.parse(SitePulse.pulse("site", site = JSONObject("""{"open":[{"id":"x"}]}"""))).isFailure)
    }

    private fun assertFailsJson(block: () -> Unit) {
        // Passes only when the block throws JSONException. No exception, or any other type, fails
        // the assertion.
        assertTrue(runCatching(block).exceptionOrNull() is JSONException)
    }
}
