package com.garrivik.launcher

/** One launchable app as the drawer sees it. Plain data — no Android types —
 *  so the catalog logic (AppCatalog) is a normal unit-testable module. */
data class AppEntry(
    /** Stable identity of the entry. */
    val key: String,
    val label: String,
    /** Android package name. */
    val packageName: String,
    /** App from another user profile. */
    val otherProfile: Boolean = false,
)
