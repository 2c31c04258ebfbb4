/*
 * SiteData holds everything one office fetch returns and turns it into typed lists. The
 * companion's of builds it from a JSONObject, reading each array through arr, getString and the
 * opt helpers. After that, find matches a scanned code against the yard, and metered flattens the
 * open notes into the lines that carry hours. Nothing is shared beyond the immutable lists, so
 * calls can come in any order.
 */
package com.garrivik.launcher.site

import org.json.JSONException
import org.json.JSONObject

/**
 * What the office hands over in one fetch: the yard, the open notes and the
 * pick lists the app works from.
 */
data class SiteData(
    val yard: List<YardItem>,
    val open: List<OpenNote>,
    val customers: List<Named>,
    val contracts: List<ContractChoice>,
    val employees: List<Named>,
    val grades: List<Named>,
) {
    /** Look a scanned code up against the yard. */
    fun find(scanned: String): YardItem? {
        // readScan trims, drops a leading "EQ:" in any case and upper-cases, so " eq:ab12 "
        // becomes "AB12".
        val code = readScan(scanned)
        // Upper-casing fleetNo makes the match case-insensitive on both sides. When fleet numbers
        // repeat, the first in yard order wins, and null means no match.
        return yard.firstOrNull { it.fleetNo.uppercase() == code }
    }

    /** Every open line that carries hours, paired with its note. */
    fun metered(): List<Pair<OpenNote, OpenLine>> = open.flatMap { n ->
        n.lines
            .filter { it.byHours || it.hoursOutTenths != null }
            .map { n to it }
    }

    companion object {
        /**
         * A missing or wrongly typed required key, such as an item's id read with getString,
         * throws JSONException. A missing array only gives an empty list through arr, and entries
         * that aren't objects are dropped.
         */
        @Throws(JSONException::class)
        fun of(o: JSONObject): SiteData {
            // Defaults matter here: kind other than "counted" means false, and qtyOwned falls back
            // to 1. Hours read through intOrNull stay null when absent or null, which metered
            // relies on. strOrNull also turns empty strings into null.
            return SiteData(
                yard = o.arr("yard").map { j ->
                    YardItem(
                        id = j.getString("id"),
                        fleetNo = j.getString("fleetNo"),
                        name = j.getString("name"),
                        counted = j.optString("kind") == "counted",
                        owned = j.optBoolean("owned"),
                        qtyOwned = j.optInt("qtyOwned", 1),
                        inYard = j.optInt("inYard"),
                        hoursTenths = j.intOrNull("hoursTenths"),
                        byHours = j.optBoolean("byHours"),
                        out = j.arr("out").map { p ->
                            OutOn(p.getString("dispatchId"), p.getString("number"), p.optInt("qty"))
                        },
                    )
                },
                open = o.arr("open").map { n ->
                    OpenNote(
                        id = n.getString("id"),
                        number = n.getString("number"),
                        destinationKind = n.optString("destKind"),
                        destination = n.strOrNull("destination"),
                        site = n.strOrNull("site"),
                        outAt = n.optString("outAt"),
                        dueBackOn = n.strOrNull("dueBackOn"),
                        signed = n.optBoolean("signed"),
                        lines = n.arr("lines").map { l ->
                            OpenLine(
                                id = l.getString("id"),
                                equipmentId = l.getString("equipmentId"),
                                fleetNo = l.getString("fleetNo"),
                                name = l.getString("name"),
                                counted = l.optString("kind") == "counted",
                                outstanding = l.optInt("outstanding"),
                                hoursOutTenths = l.intOrNull("hoursOutTenths"),
                                byHours = l.optBoolean("byHours"),
                            )
                        },
                    )
                },
                customers = o.arr("customers").map { Named(it.getString("id"), it.getString("name")) },
                contracts = o.arr("contracts").map { c ->
                    ContractChoice(
                        id = c.getString("id"),
                        label = c.getString("label"),
                        bills = c.arr("bills").map { Bill(it.getInt("number"), it.optString("title")) },
                    )
                },
                employees = o.arr("employees").map { Named(it.getString("id"), it.getString("name")) },
                grades = o.arr("grades").map { Named(it.getString("id"), it.getString("name")) },
            )
        }
    }
}
