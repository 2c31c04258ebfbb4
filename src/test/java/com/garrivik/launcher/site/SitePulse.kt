/*
 * Builds pulse JSON for the site tests. It holds fixed site, contracts and alerts parts, and
 * pulse() wraps any of them with a header of kind, version, business, takings, sales count,
 * currency and role. The site part mixes owned items, items with no owned flag and a counted item,
 * one of them out on open note DN-7, so the scan and meter rules have a case each. The contracts
 * part has one job with full figures and one with almost none. Each call builds a new object, so a
 * test may change what it gets without touching another test's copy. The at and date fields come
 * from the clock and vary between runs.
 */
package com.garrivik.launcher.site

import com.garrivik.launcher.relay.Pulse
import java.time.Instant
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/** A shop pulse with the site part ShopSite.parse reads, as the till sends it. */
object SitePulse {
    /**
     * Hours are in tenths, so e1's 25280 reads 2,528.0. GEN-4 has inYard 0 and is out on DN-7,
     * while PLT-9 has inYard 0 and no out entry. The prop line on DN-7 carries fleet number PROP
     * in capitals, but the yard item is prop. DN-8 has no destination, and its line points at e5,
     * which is not in the yard list.
     */
    fun site(): JSONObject = JSONObject(
        """{
        "yard":[
          {"id":"e1","fleetNo":"EX-01","name":"Excavator","owned":true,"inYard":1,"hoursTenths":25280,"byHours":true},
          {"id":"e2","fleetNo":"GEN-4","name":"Generator","owned":true,"inYard":0,"byHours":true,
           "out":[{"dispatchId":"d1","number":"DN-7","qty":1}]},
          {"id":"e3","fleetNo":"PLT-9","name":"Plate compactor","inYard":0},
          {"id":"e4","fleetNo":"prop","name":"Acrow prop","kind":"counted","qtyOwned":50,"inYard":30}],
        "open":[
          {"id":"d1","number":"DN-7","destKind":"customer","destination":"Bay Builders","site":"12 Dock Rd",
           "outAt":"2025-03-03T08:15","signed":false,"lines":[
            {"id":"l1","equipmentId":"e2","fleetNo":"GEN-4","name":"Generator","outstanding":1,"hoursOutTenths":5200,"byHours":true},
            {"id":"l2","equipmentId":"e4","fleetNo":"PROP","name":"Acrow prop","kind":"counted","outstanding":10}]},
          {"id":"d2","number":"DN-8","destKind":"other","site":"Yard 2","outAt":"2025-03-04T10:00","signed":true,
           "lines":[{"id":"l3","equipmentId":"e5","fleetNo":"MIX-2","name":"Mixer","outstanding":1}]}],
        "customers":[{"id":"c1","name":"Bay Builders"}],
        "contracts":[{"id":"k1","label":"K-12 Harbour wall","bills":[{"number":1,"title":"Preliminaries"},{"number":2,"title":"Groundworks"}]}],
        "employees":[{"id":"w1","name":"Thandi M"}],
        "grades":[{"id":"g1","name":"General hand"}]}""",
    )

    /**
     * Money is in minor units and margins in basis points: 125000000 minor is 1,250,000.00, and
     * 1250 bp is 12.5%. The second job has only a status and a negative forecast margin, so every
     * other figure is absent for it.
     */
    fun contracts(): JSONArray = JSONArray(
        """[{"id":"j1","number":"K-12","title":"Harbour wall","status":"on_site","customer":"Port Authority",
            "adjustedMinor":125000000,"certifiedGrossMinor":40000000,"certifiedLabel":"Cert 3","invoicedMinor":46000000,
            "paidMinor":30000000,"owedMinor":16000000,"owedDueOn":"2025-03-20","retentionHeldMinor":2000000,
            "costToDateMinor":31000000,"marginToDateBp":1120,"forecastMarginMinor":15600000,"forecastMarginBp":1250,
            "overBills":[{"billNo":2,"title":"Groundworks","overMinor":450000,"forecastMinor":9450000,"budgetMinor":9000000}],
            "onSite":[{"fleetNo":"EX-01","name":"Excavator","since":"2025-03-01","number":"DN-5","owned":true}]},
           {"id":"j2","number":"K-14","title":"Slipway","status":"signed","forecastMarginMinor":-80000,"forecastMarginBp":-300}]""",
    )

    /**
     * One bad alert and one that is not bad. The second has no detail, which the parser is
     * expected to read as null.
     */
    fun alerts(): JSONArray = JSONArray(
        """[{"bad":true,"text":"Certificate 4 is overdue","detail":"Due 1 Mar","areaTitle":"Money"},
            {"bad":false,"text":"Groundworks over budget","areaTitle":"Cost"}]""",
    )

    /** The whole pulse file; a null part is left out. */
    fun pulse(role: String?, site: JSONObject? = null, contracts: JSONArray? = null, alerts: JSONArray? = null): String =
        JSONObject().put("kind", Pulse.KIND).put("version", 1).put("at", Instant.now().toString())
            .put("date", LocalDate.now().toString()).put("business", "Harbour Plant").put("takingsMinor", 0)
            .put("salesCount", 0).put(ShopSite.CURRENCY, "ZAR")
            .putOpt(ShopSite.ROLE, role).putOpt(ShopSite.SITE, site)
            .putOpt(ShopSite.CONTRACTS, contracts).putOpt(ShopSite.ALERTS, alerts).toString()
}
