/*
 * Checks AppCatalog's drawer logic against small app lists built in the test. It covers how a
 * query ranks and folds accents and case, and how chosen keys are added, removed and reordered. It
 * also covers how apps fall into letter groups and into work or personal tabs, and which greeting
 * an hour gets.
 */
package com.garrivik.launcher.home

import com.garrivik.launcher.AppCatalog
import com.garrivik.launcher.AppEntry
import com.garrivik.launcher.DrawerTab
import org.junit.Assert.assertEquals
import org.junit.Test

class AppCatalogTest {

    /**
     * Keys take the form "0|package/.Main". The package defaults to "p." plus the lowercased
     * label, so each app differs.
     */
    private fun app(label: String, pkg: String = "p." + label.lowercase()) = AppEntry("0|$pkg/.Main", label, pkg)

    @Test
    fun searchRanksStartsThenWordStartThenContainsAndFoldsAccents() {
        val apps = listOf(
            app("Hydro"), app("Google Drive"), app("Drive"), app("Adrian's Notes"),
            app("Écran"), app("google-drawings"), app("Calculator"),
        )
        // "dr": Drive starts with it; Google Drive and google-drawings have a word starting with
        // it (sorted by name); Adrian's Notes and Hydro only contain it.
        assertEquals(
            listOf("Drive", "Google Drive", "google-drawings", "Adrian's Notes", "Hydro"),
            AppCatalog.search(apps, "dr").map { it.label },
        )
        // Accents and case fold away on both sides.
        assertEquals(listOf("Écran"), AppCatalog.search(apps, "ECRAN").map { it.label })
        // Spaces around the query are trimmed before matching.
        assertEquals(listOf("Écran"), AppCatalog.search(apps, " écr ").map { it.label })
        // A blank query gives everything in the order given; no match gives nothing.
        assertEquals(apps, AppCatalog.search(apps, "  "))
        assertEquals(emptyList<AppEntry>(), AppCatalog.search(apps, "zz"))
    }

    @Test
    fun toggleAddsUpToTheLimitAndAlwaysRemoves() {
        // The limit is 2. One key is present, so b is appended at the end.
        assertEquals(listOf("a", "b"), AppCatalog.toggle(listOf("a"), "b", 2))
        // Full: a new key is ignored, a present one still comes out.
        assertEquals(listOf("a", "b"), AppCatalog.toggle(listOf("a", "b"), "c", 2))
        assertEquals(listOf("b"), AppCatalog.toggle(listOf("a", "b"), "a", 2))
    }

    @Test
    fun moveShiftsByOneAndStopsAtTheEnds() {
        val l = listOf("a", "b", "c")
        assertEquals(listOf("b", "a", "c"), AppCatalog.move(l, "a", 1))
        assertEquals(listOf("a", "c", "b"), AppCatalog.move(l, "c", -1))
        // A move past either end, or of a missing key, returns the list unchanged.
        assertEquals(l, AppCatalog.move(l, "a", -1))
        assertEquals(l, AppCatalog.move(l, "c", 1))
        assertEquals(l, AppCatalog.move(l, "x", 1))
    }

    @Test
    fun groupsPutSymbolsFirstThenLettersWithAccentsFolded() {
        // A label starting with a digit goes in the "#" group, which sorts before the letters.
        val groups = AppCatalog.groups(listOf(app("banana"), app("3D Scan"), app("Émail"), app("Apple"), app("ebay")))
        assertEquals(listOf("#", "A", "B", "E"), groups.map { it.letter })
        // Émail folds to E and sorts with ebay regardless of case, ebay first.
        assertEquals(listOf("ebay", "Émail"), groups.last().apps.map { it.label })
    }

    @Test
    fun tabsSplitByWorkKeysAndDefaultWorkMatchesPrefixesOrWholeNames() {
        val mail = app("Gmail", "com.google.android.gm")
        val games = app("Games", "com.google.android.gms")
        val own = app("Decima", "com.garrivik.pos")
        // WORK keeps the apps whose key is in the set, and PERSONAL keeps the rest.
        assertEquals(listOf(mail), AppCatalog.forTab(listOf(mail, games), DrawerTab.WORK, setOf(mail.key)))
        assertEquals(listOf(games), AppCatalog.forTab(listOf(mail, games), DrawerTab.PERSONAL, setOf(mail.key)))
        // Gmail's exact package counts as work, while the gms package, which only starts with it,
        // does not. The com.garrivik package also counts as work.
        assertEquals(listOf(true, false, true), listOf(mail, games, own).map { AppCatalog.isDefaultWork(it.packageName) })
    }

    @Test
    fun greetingFollowsTheHour() {
        // Hours 5 to 11 are morning and 12 to 16 afternoon. All other hours are evening, including
        // 4 and 25, which lies past a day.
        assertEquals(
            listOf("Good evening", "Good morning", "Good morning", "Good afternoon", "Good afternoon", "Good evening", "Good evening"),
            listOf(4, 5, 11, 12, 16, 17, 25).map { AppCatalog.greeting(it) },
        )
    }
}
