package com.garrivik.launcher.site

/**
 * Checks on a note that need the yard as data before they can answer.
 */
object SiteChecks {

    /**
     * Looks up a scanned or typed code and checks that the item can go out on
     * this note.
     */
    fun scan(site: SiteData, scanned: String, already: List<SiteNotes.OutLine>): Result<YardItem> = runCatching {
        val code = readScan(scanned)
        if (code.isEmpty()) error("Scan a label, or type its fleet number.")

        val item = site.find(code) ?: error(
            "$code is not in the till's register. Add it at the till first."
        )

        // Reaching for an item already on the note is almost always a double
        // scan, so this stops it outright. Counted items are let through.
        if (already.any { it.item.id == item.id && !item.counted }) {
            // The match is on item id, so a different label for the same item is still caught.
            error("${item.fleetNo} is on this note already.")
        }

        when {
            // When it is out on a note, the worker is told which one rather
            // than just that it is not here.
            item.inYard <= 0 -> {
                // Only the first entry in out is named, even when several are listed.
                val named = item.out.firstOrNull()?.number
                error(
                    if (named != null) "${item.fleetNo} is out on $named. Bring it back on that note first."
                    else "${item.fleetNo} is not in the yard."
                )
            }

            else -> item
        }
    }

    /**
     * Null when the reading is plausible, else the reason it is not.
     */
    fun meter(line: OpenLine, readingTenths: Int?): String? {
        if (readingTenths == null) {
            return "Give the reading on the meter, for example 5,200 or 5,200.5."
        }
        // With no meter reading taken at the time it went out, any reading is accepted.
        val out = line.hoursOutTenths ?: return null
        // An equal reading passes, since the meter may not have moved.
        if (readingTenths < out) {
            return "That is below ${showHours(out)}, the meter when it went out."
        }
        return null
    }
}
