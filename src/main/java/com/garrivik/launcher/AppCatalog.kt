package com.garrivik.launcher

import java.text.Normalizer
import java.util.Locale

/** Pure, Android-free logic for the app drawer — sorting, search, groups, and
 *  the Work-profile defaults — kept out of the activity so it stays unit-testable. */
object AppCatalog {

    /** Package prefixes (ending in ".") or exact package IDs that default to
     *  the "Work" tab. */
    val DEFAULT_WORK_PREFIXES = listOf(
        "com.garrivik.",
        "com.whatsapp.w4b",
        "com.microsoft.office.outlook",
        "com.microsoft.teams",
        "com.microsoft.office.",
        "com.microsoft.skydrive",
        "com.google.android.gm",
        "com.google.android.calendar",
        "com.samsung.android.calendar",
        "com.google.android.apps.docs",
        "com.google.android.apps.meetings",
        "us.zoom.videomeetings",
        "com.adobe.reader",
        "com.linkedin.android",
    )

    /**
     * Entries ending in "." match as prefixes; others must match the whole package name.
     */
    fun isDefaultWork(packageName: String): Boolean =
        DEFAULT_WORK_PREFIXES.any { if (it.endsWith(".")) packageName.startsWith(it) else packageName == it }

    /** Lowercased, diacritic-stripped form used for A–Z grouping and search. */
    fun fold(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .lowercase(Locale.ROOT)
            .trim()

    fun sorted(apps: List<AppEntry>): List<AppEntry> =
        apps.sortedWith(compareBy<AppEntry> { fold(it.label) }.thenBy { it.key })

    fun forTab(apps: List<AppEntry>, tab: DrawerTab, workKeys: Set<String>): List<AppEntry> = when (tab) {
        DrawerTab.ALL -> apps
        DrawerTab.WORK -> apps.filter { it.key in workKeys }
        DrawerTab.PERSONAL -> apps.filter { it.key !in workKeys }
    }

    /** Empty query → everything (in order given). Otherwise substring match,
     *  reported in three tiers — starts-with, then word-starts-with, then
     *  contains — each already sorted by name, so the best matches rank first. */
    fun search(apps: List<AppEntry>, query: String): List<AppEntry> {
        val q = fold(query)
        if (q.isEmpty()) return apps
        return apps.mapNotNull { app ->
            val f = fold(app.label)
            // A label like "google-drive" splits into words so "dr" matches at tier 1.
            val words = f.split(' ', '-', '.', '_')
            val tier = when {
                f.startsWith(q) -> 0
                words.any { it.startsWith(q) } -> 1
                f.contains(q) -> 2
                else -> null
            }
            // Labels with no match get a null tier and are dropped.
            tier?.let { it to app }
        }.sortedWith(compareBy<Pair<Int, AppEntry>> { it.first }.thenBy { fold(it.second.label) })
            .map { it.second }
    }

    /** "A".."Z" or "#". */
    fun letterOf(label: String): String {
        val c = fold(label).firstOrNull()
        // Only a–z after folding count as letters, so "Émail" files under E while "3D" or a blank
        // label goes to "#".
        return if (c != null && c in 'a'..'z') c.uppercaseChar().toString() else "#"
    }

    /** Letter groups in drawer order: apps sorted by name, chunked by initial
     *  under sticky headers — "#" (digits/symbols) first, then A→Z. */
    fun groups(apps: List<AppEntry>): List<LetterGroup> =
        sorted(apps)
            .groupBy { letterOf(it.label) }
            .toSortedMap(compareBy { if (it == "#") "" else it })
            .map { (letter, items) -> LetterGroup(letter, items) }

    /** Move [key] by [delta] places (-1 up, +1 down) in an order list.
     *  No-op at the ends or if the key isn't present. */
    fun move(list: List<String>, key: String, delta: Int): List<String> {
        val i = list.indexOf(key)
        val j = i + delta
        if (i < 0 || j < 0 || j >= list.size) return list
        // Removing first shifts later indexes, so inserting at j lands the key exactly delta
        // places away; e.g. [a,b,c] moving a by +1 gives [b,a,c].
        return list.toMutableList().also { it.add(j, it.removeAt(i)) }
    }

    /** Toggle [key] in a list, capped at [limit]; a full list ignores adds. */
    fun toggle(list: List<String>, key: String, limit: Int): List<String> = when {
        key in list -> list - key
        // At the limit, present keys can still be removed but new ones are ignored.
        list.size >= limit -> list
        else -> list + key
    }

    /**
     * Hours outside 5..16, including negatives or above 23, fall to "Good evening".
     */
    fun greeting(hour: Int): String = when (hour) {
        in 5..11 -> "Good morning"
        in 12..16 -> "Good afternoon"
        else -> "Good evening"
    }
}
