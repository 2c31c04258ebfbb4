package com.garrivik.launcher

import android.content.Context
import android.content.SharedPreferences

class LauncherPrefs(context: Context) {

    /**
     * All writes use apply(), so they persist asynchronously.
     */
    private val sp: SharedPreferences =
        context.getSharedPreferences("launcher", Context.MODE_PRIVATE)

    var initialised: Boolean
        get() = sp.getBoolean("initialised", false)
        set(v) { sp.edit().putBoolean("initialised", v).apply() }

    /**
     * The setter trims, so reading back may differ from what was assigned.
     */
    var name: String
        get() = sp.getString("name", "") ?: ""
        set(v) { sp.edit().putString("name", v.trim()).apply() }

    /** Ordered entries for the dock row. */
    var dock: List<String>
        get() = readList("dock")
        set(v) = writeList("dock", v)

    /** Ordered entries for the home grid. */
    var home: List<String>
        get() = readList("home")
        set(v) = writeList("home", v)

    /** Work-app keys, stored sorted. */
    var workKeys: Set<String>
        get() = readList("work").toSet()
        set(v) = writeList("work", v.sorted())

    /** Drawer tab; falls back to ALL if the stored value is unknown. */
    var tab: DrawerTab
        get() = runCatching { DrawerTab.valueOf(sp.getString("tab", "ALL")!!) }
                    .getOrDefault(DrawerTab.ALL)
        set(v) { sp.edit().putString("tab", v.name).apply() }

    /** App-icon style; falls back to NAVY if the stored value is unknown. */
    var iconStyle: IconStyle
        get() = runCatching { IconStyle.valueOf(sp.getString("icons", "NAVY")!!) }
                    .getOrDefault(IconStyle.NAVY)
        set(v) { sp.edit().putString("icons", v.name).apply() }

    /** Chosen products, or null if never set. Unknown names are skipped. */
    var products: Set<DecimaProduct>?
        get() = if (sp.contains("products"))
                    /**
                     * An empty stored string still counts as set, so this returns an empty set
                     * rather than null.
                     */
                    readList("products").mapNotNull {
                        runCatching { DecimaProduct.valueOf(it) }.getOrNull() }.toSet()
                else null
        set(v) {
            // Null removes the key so the getter reports "never set" again, which differs from
            // storing an empty set.
            if (v == null) sp.edit().remove("products").apply()
            else writeList("products", v.map { it.name }.sorted())
        }

    /**
     * Blank entries are dropped on read, so writing an empty list or one of blank strings reads
     * back as an empty list.
     */
    private fun readList(k: String): List<String> =
        (sp.getString(k, "") ?: "").split('\n').filter { it.isNotBlank() }

    /**
     * Entries are joined with '\n', so an entry containing a newline splits into several on read.
     * Order is kept, duplicates are not removed.
     */
    private fun writeList(k: String, v: List<String>) {
        sp.edit().putString(k, v.joinToString("\n")).apply()
    }

    companion object {
        const val DOCK_LIMIT = 5
        const val HOME_LIMIT = 16
    }
}
