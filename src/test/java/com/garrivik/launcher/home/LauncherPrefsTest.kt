/*
 * Checks that LauncherPrefs keeps its values in the "launcher" shared preferences file: each test
 * writes through one instance and reads through a fresh one, so values must come from the file.
 * Lists keep order and duplicates but drop blank entries, work keys come back as a set stored as
 * newline-joined text, and names are trimmed. Unknown enum names fall back to defaults, and
 * products tell apart never set (null) and an empty choice.
 */
package com.garrivik.launcher.home

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrivik.launcher.DecimaProduct
import com.garrivik.launcher.DrawerTab
import com.garrivik.launcher.IconStyle
import com.garrivik.launcher.LauncherPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LauncherPrefsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Used to write and read the raw stored text directly, including values that no enum accepts.
     */
    private val sp = ctx.getSharedPreferences("launcher", Context.MODE_PRIVATE)

    @Test
    fun listsKeepOrderAndDuplicatesDropBlanksAndWorkKeysComeBackAsASet() {
        val prefs = LauncherPrefs(ctx)
        prefs.dock = listOf("0|b/.B", "0|a/.A", "0|b/.B")
        prefs.home = listOf(" ", "")
        prefs.workKeys = setOf("z", "y")
        // A fresh instance reads the same file.
        val again = LauncherPrefs(ctx)
        assertEquals(listOf("0|b/.B", "0|a/.A", "0|b/.B"), again.dock)
        assertEquals(emptyList<String>(), again.home)
        assertEquals(setOf("y", "z"), again.workKeys)
        // Given as z then y, the keys are stored as "y\nz".
        assertEquals("y\nz", sp.getString("work", null))
        again.name = "  Ana  "
        assertEquals("Ana", LauncherPrefs(ctx).name)
    }

    @Test
    fun unknownEnumNamesFallBack() {
        // Unknown names give ALL and NAVY; in the product list only the unknown name is dropped.
        sp.edit().putString("tab", "SOMEDAY").putString("icons", "NEON")
            .putString("products", "PRACTICE\nGONE").commit()
        val prefs = LauncherPrefs(ctx)
        assertEquals(DrawerTab.ALL, prefs.tab)
        assertEquals(IconStyle.NAVY, prefs.iconStyle)
        assertEquals(setOf(DecimaProduct.PRACTICE), prefs.products)
        prefs.tab = DrawerTab.WORK
        prefs.iconStyle = IconStyle.ORIGINAL
        assertEquals(DrawerTab.WORK, LauncherPrefs(ctx).tab)
        assertEquals(IconStyle.ORIGINAL, LauncherPrefs(ctx).iconStyle)
    }

    @Test
    fun productsNeverSetIsNullWhileAnEmptyChoiceIsEmpty() {
        val prefs = LauncherPrefs(ctx)
        // Products start as null because nothing has written them in this test.
        assertNull(prefs.products)
        prefs.products = emptySet()
        assertEquals(emptySet<DecimaProduct>(), LauncherPrefs(ctx).products)
        prefs.products = setOf(DecimaProduct.POS, DecimaProduct.PRACTICE)
        assertEquals(setOf(DecimaProduct.POS, DecimaProduct.PRACTICE), LauncherPrefs(ctx).products)
        prefs.products = null
        assertNull(LauncherPrefs(ctx).products)
    }
}
