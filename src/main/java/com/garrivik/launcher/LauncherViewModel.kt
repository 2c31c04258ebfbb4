package com.garrivik.launcher

import android.app.Application
import android.app.WallpaperColors
import android.app.WallpaperManager
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.garrivik.launcher.coming.PlannerState
import com.garrivik.launcher.estimates.EstimatesState
import com.garrivik.launcher.relay.RelayState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the apps and everything edited onto the home screen. Every change is written through
 * to the preferences immediately — there is no Save step for anything.
 */
class LauncherViewModel(app: Application) : AndroidViewModel(app) {
    val repo = AppRepository(app)
    val estimates = EstimatesState(app)
    val relay = RelayState(app, estimates)
    /**
     * Takes its POS/Practice scope from the saved products at construction. When none are saved,
     * the planner keeps its own default scope until chooseProducts runs.
     */
    val planner = PlannerState(app, viewModelScope).also {
        val p = LauncherPrefs(app).products
        if (p != null) it.setScope(DecimaProduct.POS in p, DecimaProduct.PRACTICE in p)
    }
    /**
     * The prefs object must be declared before the state fields below, which read their starting
     * values from it during construction.
     */
    private val prefs = LauncherPrefs(app)

    var apps by mutableStateOf<List<AppEntry>>(emptyList()); private set
    var loaded by mutableStateOf(false); private set
    var samsungMarks by mutableStateOf<Set<String>>(emptySet()); private set

    var dock by mutableStateOf(prefs.dock); private set
    var home by mutableStateOf(prefs.home); private set
    var workKeys by mutableStateOf(prefs.workKeys); private set
    var name by mutableStateOf(prefs.name); private set
    var tab by mutableStateOf(prefs.tab); private set
    var iconStyle by mutableStateOf(prefs.iconStyle); private set
    var products by mutableStateOf(prefs.products); private set
    /**
     * Null products, meaning none have been chosen yet, count as not using the product.
     */
    val usesPos get() = products?.contains(DecimaProduct.POS) == true
    val usesPractice get() = products?.contains(DecimaProduct.PRACTICE) == true

    /**
     * The wallpaper's dominant colour and whether it reads light or dark.
     */
    var wallpaperColor by mutableStateOf<Int?>(null); private set
    var wallpaperLight by mutableStateOf(false); private set

    private fun readWallpaperColour() {
        // Wallpaper colours need O_MR1. Below that, wallpaperColor stays null and wallpaperLight
        // stays false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) return
        // A failure reading the wallpaper colours is treated as having no colours rather than
        // crashing the view model.
        val colours = runCatching {
            WallpaperManager.getInstance(getApplication()).getWallpaperColors(WallpaperManager.FLAG_SYSTEM)
        }.getOrNull()
        wallpaperColor = colours?.primaryColor?.toArgb()
        // From Android S the system's dark-text hint decides; before that, a primary colour with
        // luminance above 0.6 counts as light. With no colours at all, the wallpaper counts as
        // dark.
        wallpaperLight = colours != null && if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            colours.colorHints and WallpaperColors.HINT_SUPPORTS_DARK_TEXT != 0
        } else {
            colours.primaryColor.luminance() > 0.6f
        }
    }

    fun selectIconStyle(s: IconStyle) {
        prefs.iconStyle = s
        iconStyle = s
    }

    fun chooseProducts(p: Set<DecimaProduct>) {
        prefs.products = p
        products = p
        planner.setScope(DecimaProduct.POS in p, DecimaProduct.PRACTICE in p)
    }

    fun reload() {
        viewModelScope.launch {
            val fresh = withContext(Dispatchers.IO) { repo.load() }
            // Drop cached icons: an app may have been repainted since they were read.
            repo.clearIcons()
            apps = fresh
            // Find out which glyphs Samsung's pack replaces.
            samsungMarks = GlyphCatalog.samsungMarks(fresh)
            loaded = true
            // First-run defaults are applied only after the app list has loaded, since the dock
            // and work keys are built from it.
            if (!prefs.initialised) firstRun(fresh)
        }
    }

    private fun firstRun(fresh: List<AppEntry>) {
        val work = fresh.filter { AppCatalog.isDefaultWork(it.packageName) }.map { it.key }
        val d = repo.defaultDock(fresh)
        prefs.dock = d; dock = d
        prefs.workKeys = work.toSet(); workKeys = work.toSet()
        // Work apps not already in the dock, up to eight.
        val rest = work.filter { it !in dock }.take(8)
        prefs.home = rest; home = rest
        // Set last, so defaults are written again on the next load if anything before this throws.
        prefs.initialised = true
    }

    fun byKey(keys: List<String>): List<AppEntry> {
        val map = apps.associateBy { it.key }
        // Keys whose app is no longer installed are skipped, so stored lists may hold keys that
        // show nothing.
        return keys.mapNotNull { map[it] }
    }

    var query by mutableStateOf("")

    /** Which layer of the launcher is shown. */
    var layer by mutableStateOf(Layer.HOME)

    /** Where the user is inside site mode. */
    var siteScreen by mutableStateOf(SiteScreen.HOME)

    /** The shop site mode was opened for, if any. */
    var siteShop by mutableStateOf<String?>(null)

    /** The job number a round is about. */
    var job by mutableStateOf<String?>(null)

    private val sitePrefs = app.getSharedPreferences("site", Context.MODE_PRIVATE)

    /** The name site work is recorded as done by, kept across launches. */
    var siteBy by mutableStateOf(sitePrefs.getString("by", "") ?: ""); private set
    /**
     * Trimmed before storing, so the stored value and the shown state always agree.
     */
    fun saveSiteBy(n: String) { sitePrefs.edit().putString("by", n.trim()).apply(); siteBy = n.trim() }

    /** Back to the home layer with the search cleared. */
    fun goHome() { layer = Layer.HOME; query = "" }

    /**
     * Polls the relay on a schedule: every minute while a site-related layer is open or the
     * relay is waiting on site work, otherwise every quarter hour, checked in 30-second steps.
     */
    private var rounds: Job? = null

    // Both are let go in onCleared, so a cleared view model is no longer kept and called.
    private val unwatch: () -> Unit
    private var colours: WallpaperManager.OnColorsChangedListener? = null

    init {
        reload()
        // Any change reported by the repository reloads the full list. firstRun still runs only
        // once because of the initialised flag.
        unwatch = repo.watch { reload() }
        readWallpaperColour()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            WallpaperManager.getInstance(app).addOnColorsChangedListener(
                WallpaperManager.OnColorsChangedListener { _, which ->
                    if (which and WallpaperManager.FLAG_SYSTEM != 0) readWallpaperColour()
                }.also { colours = it },
                Handler(Looper.getMainLooper()),
            )
        }
    }

    override fun onCleared() {
        unwatch()
        colours?.let { WallpaperManager.getInstance(getApplication()).removeOnColorsChangedListener(it) }
    }

    fun startRounds() {
        // Cancels any earlier loop first, so repeated calls never leave two loops polling the
        // relay.
        rounds?.cancel()
        rounds = viewModelScope.launch {
            while (true) {
                val waiting = layer == Layer.ESTIMATES || layer == Layer.SHOPS ||
                    layer == Layer.SITE || layer == Layer.CONTRACTS || relay.siteWaiting
                val delayMs = if (waiting) 60 * 1000L else 15 * 60 * 1000L
                // Acts only when at least the interval, less a 5-second margin, has passed since
                // the relay's last round. With 30-second ticks, a one-minute interval fires
                // roughly every 60 s rather than slipping to 90 s. Layer and siteWaiting are
                // re-read on every tick, so opening a site layer shortens the interval within 30
                // s.
                if (usesPos && System.currentTimeMillis() - relay.lastRound >= delayMs - 5_000)
                    relay.round()
                delay(30_000L)
            }
        }
    }

    fun stopRounds() {
        rounds?.cancel()
        rounds = null
    }

    fun launch(key: String, bounds: Rect? = null) {
        val ok = repo.launch(key, bounds)
        // The search is cleared only when the launch succeeds, so a failed launch keeps what was
        // typed.
        if (ok) query = ""
    }

    fun toggleDock(key: String) {
        // The dock holds at most 5 entries and the home grid at most 16, as passed to toggle.
        val next = AppCatalog.toggle(dock, key, LauncherPrefs.DOCK_LIMIT)
        prefs.dock = next
        dock = next
    }

    /** Add to or remove from the home screen's grid. */
    fun toggleHome(key: String) {
        val next = AppCatalog.toggle(home, key, LauncherPrefs.HOME_LIMIT)
        prefs.home = next
        home = next
    }

    fun moveInDock(key: String, delta: Int) {
        val next = AppCatalog.move(dock, key, delta)
        prefs.dock = next
        dock = next
    }

    fun moveInHome(key: String, delta: Int) {
        val next = AppCatalog.move(home, key, delta)
        prefs.home = next
        home = next
    }

    fun toggleWork(key: String) {
        val next = if (key in workKeys) workKeys - key else workKeys + key
        prefs.workKeys = next
        workKeys = next
    }

    fun selectTab(t: DrawerTab) {
        prefs.tab = t
        tab = t
    }

    fun saveName(n: String) {
        prefs.name = n.trim()
        name = n.trim()
    }
}
