package com.garrivik.launcher.estimates

/** Where the customer stands on a quote, with its title and its JSON name. Unknown names fall back
 *  to OPEN. */
enum class QuoteStatus(val title: String, val json: String) {
    OPEN("Open", "open"),
    ACCEPTED("Accepted", "accepted"),
    DECLINED("Declined", "declined");

    companion object {
        fun of(json: String): QuoteStatus = entries.firstOrNull { it.json == json } ?: OPEN
    }
}
