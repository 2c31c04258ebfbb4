package com.garrivik.launcher

/** Products shown in the launcher, each with a title and a short note. */
enum class DecimaProduct(val title: String, val note: String) {
    /**
     * Each title and note is fixed text shown as it stands.
     */
    POS("Kestrel POS", "Estimates on the go, your business's own tax dates, and later your shop's figures."),
    PRACTICE("Kestrel Practice", "Your clients' tax dates, calls and messages, and later the practice's figures."),
}
