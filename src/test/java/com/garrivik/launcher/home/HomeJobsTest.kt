/*
 * Drives MainActivity under Robolectric with Compose UI tests and checks home, drawer, menus,
 * settings, wallpapers, system bars and Back against the view model and the stored preferences.
 * The shadow classes stand in for platform services: they record launches, app-details requests
 * and shade pulls in companion state, supply wallpaper colours, return each activity's label
 * unchanged, and let toasts show from any thread. Each test installs fake apps with install or
 * phone before start(), which launches the activity, takes its view model and waits for the first
 * load. clear() resets the companion recorders before every test because that state outlives a
 * test instance. until() pumps the main looper, where results from background work arrive.
 */
package com.garrivik.launcher.home

import android.app.Activity
import android.app.Application
import android.app.StatusBarManager
import android.app.WallpaperColors
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import android.provider.MediaStore
import android.provider.Settings
import android.widget.Toast
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrivik.launcher.AppCatalog
import com.garrivik.launcher.DecimaProduct
import com.garrivik.launcher.DrawerTab
import com.garrivik.launcher.IconStyle
import com.garrivik.launcher.LauncherPrefs
import com.garrivik.launcher.LauncherViewModel
import com.garrivik.launcher.Layer
import com.garrivik.launcher.MainActivity
import com.garrivik.launcher.WallpaperTarget
import com.garrivik.launcher.Wallpapers
import com.garrivik.launcher.ui.GlassCopy
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.shadows.ShadowStatusBarManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWallpaperManager

/** Records what the launcher asks LauncherApps to start, which Robolectric cannot start itself. */
@Implements(LauncherApps::class)
class RecordingLauncherApps : ShadowLauncherApps() {
    /**
     * Stores only the package name, so tests compare against package strings; nothing is actually
     * started.
     */
    @Implementation
    protected fun startMainActivity(component: ComponentName, user: UserHandle, bounds: Rect?, opts: Bundle?) {
        started += component.packageName
    }

    /**
     * Reached from the drawer menu's App info entry; the menu test expects exactly one package
     * here.
     */
    @Implementation
    override fun startAppDetailsActivity(component: ComponentName, user: UserHandle, bounds: Rect?, opts: Bundle?) {
        details += component.packageName
    }

    /**
     * Shared by every instance and every test in the JVM, which is why clear() empties both lists
     * before each test.
     */
    companion object {
        val started = mutableListOf<String>()
        val details = mutableListOf<String>()
    }
}

/** Counts pulls of the notification shade. */
@Implements(value = StatusBarManager::class, isInAndroidSdk = false)
class RecordingStatusBar : ShadowStatusBarManager() {
    /**
     * Each pull adds one, so the swipe test can assert that exactly one downward swipe reached the
     * shade.
     */
    @Implementation
    protected fun expandNotificationsPanel() { expanded++ }

    companion object { var expanded = 0 }
}

/** The label as given: the host's LauncherActivityInfo.trim gives back an empty text. */
@Implements(LauncherActivityInfo::class)
class LabelledActivityInfo {
    /**
     * Robolectric injects the shadowed instance here, so getLabel can read the ActivityInfo that
     * install() built.
     */
    @RealObject private lateinit var real: LauncherActivityInfo

    /**
     * Returns the nonLocalizedLabel that install() set, so the drawer shows exactly the label each
     * test passes in.
     */
    @Implementation
    protected fun getLabel(): CharSequence = real.activityInfo.nonLocalizedLabel
}

/** Wallpaper colours, which Robolectric does not work out from the picture. */
@Implements(WallpaperManager::class)
class ColouredWallpaper : ShadowWallpaperManager() {
    /**
     * Ignores which screen is asked for and returns the companion value; null, the default after
     * clear(), stands for unknown colours.
     */
    @Implementation
    protected fun getWallpaperColors(which: Int): WallpaperColors? = colours

    companion object { var colours: WallpaperColors? = null }
}

/** Toasts from any thread: the compose test harness resumes a screen's coroutine on the IO thread
 *  that finished its work, where a phone resumes it on the main thread. */
@Implements(Toast::class)
class AnyThreadToast : ShadowToast() {
    /**
     * Uses the looper passed in, then the calling thread's looper, then the main looper, so a
     * toast raised on a thread without a looper still gets one.
     */
    @Implementation
    protected fun getLooper(looper: Looper?): Looper = looper ?: Looper.myLooper() ?: Looper.getMainLooper()
}

/** The home screen's jobs, driven through MainActivity as the phone runs it. */
@RunWith(AndroidJUnit4::class)
@Config(
    qualifiers = "w400dp-h900dp",
    shadows = [AnyThreadToast::class, LabelledActivityInfo::class, RecordingLauncherApps::class,
        RecordingStatusBar::class, ColouredWallpaper::class],
)
class HomeJobsTest {
    /**
     * An empty rule, because the activity is launched by ActivityScenario in start() rather than
     * by the rule; the rule then finds whatever that activity composes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val launcherApps = app.getSystemService(LauncherApps::class.java)
    /**
     * lateinit because only start() assigns it; close() checks isInitialized so tests that never
     * launch do not fail in teardown.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var vm: LauncherViewModel

    /**
     * The recorders live in companion objects, so without this reset a test would see the previous
     * test's launches, pulls or wallpaper colours.
     */
    @Before fun clear() {
        RecordingLauncherApps.started.clear(); RecordingLauncherApps.details.clear()
        RecordingStatusBar.expanded = 0; ColouredWallpaper.colours = null
    }

    @After fun close() { if (::scenario.isInitialized) scenario.close() }

    /**
     * Builds an ActivityInfo named "<pkg>.Main" with the given label, marking its ApplicationInfo
     * with FLAG_SYSTEM when system is true, then registers it with the shadow LauncherApps under
     * the given user.
     */
    private fun install(label: String, pkg: String, user: UserHandle = Process.myUserHandle(), system: Boolean = false) {
        val info = ActivityInfo().apply {
            packageName = pkg; name = "$pkg.Main"; nonLocalizedLabel = label
            applicationInfo = ApplicationInfo().apply { packageName = pkg; flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0 }
        }
        // The constructor taking a LauncherActivityInfoInternal is not public, so it is opened by
        // reflection before use.
        val ctor = LauncherActivityInfo::class.java
            .getDeclaredConstructor(Context::class.java, LauncherActivityInfoInternal::class.java)
            .apply { isAccessible = true }
        shadowOf(launcherApps).addActivity(user, ctor.newInstance(app, LauncherActivityInfoInternal(info, null, user)))
    }

    /** A phone with a dialer, WhatsApp, Gmail, a calculator, and Teams in a work profile. */
    private fun phone() {
        // Registers the own user and user 10 as profiles, so the app installed under user 10
        // belongs to another profile.
        val um = shadowOf(app.getSystemService(UserManager::class.java))
        um.addUserProfile(Process.myUserHandle()); um.addUserProfile(UserHandle.of(10))
        // Makes ACTION_DIAL resolve to the installed phone package.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_DIAL),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.phone"; name = "Dial" } })
        install("Phone", "com.example.phone")
        install("WhatsApp", "com.whatsapp")
        install("Gmail", "com.google.android.gm")
        install("Calculator", "com.example.calc")
        // The only system app here; the menu test expects it to offer App info but no Uninstall.
        install("Settings", "com.android.settings", system = true)
        install("Teams", "com.microsoft.teams", UserHandle.of(10))
    }

    private fun start(): LauncherViewModel {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The activity's own view model, already in its store.
        scenario.onActivity { vm = ViewModelProvider(it)[LauncherViewModel::class.java] }
        // Blocks until the view model reports its first app load finished; every test reads
        // vm.apps or the layout after this.
        until { vm.loaded }
        return vm
    }

    /**
     * Together with hasAnyText this picks long-clickable nodes without text, which the arrange
     * test uses to reach the unlabelled dock cells by index.
     */
    private val hasLongClick = SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)
    private val hasAnyText = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)

    /** Runs the main looper until [done]: work that comes back from Dispatchers.IO lands there. */
    private fun until(done: () -> Boolean) {
        // A ten-second deadline; the assertion fails the test with "timed out" instead of letting
        // it hang.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Runs everything posted to the main looper, then sleeps briefly so background threads
            // can post more before the next check.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Lets Compose settle after the condition holds, so the caller sees the recomposed layout.
        compose.waitForIdle()
    }

    /**
     * Throws NoSuchElementException if no loaded app has this package.
     */
    private fun key(pkg: String) = vm.apps.first { it.packageName == pkg }.key
    /**
     * Goes through the dispatcher so the callbacks the activity registered handle Back, as on a
     * phone.
     */
    private fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    /**
     * Takes the first match because a label can appear both in a cell on screen and elsewhere, for
     * example on home and in the drawer.
     */
    private fun longPress(text: String) = compose.onAllNodesWithText(text).onFirst().performTouchInput { longClick() }
    /**
     * Built from the current hour, the same input the home screen uses when it composes.
     */
    private fun greeting() = AppCatalog.greeting(LocalDateTime.now().hour)

    private fun openDrawer() {
        compose.onNodeWithText("Swipe up for apps").performClick()
        compose.waitForIdle()
    }

    @Test
    fun homeGreetsByNameShowsDateAndHintsAndAsksForProductsOnce() {
        // Written before start() so the greeting reads the name at launch.
        LauncherPrefs(app).name = "Ana"
        start()
        compose.onNodeWithText("${greeting()}, Ana").assertExists()
        // The UK pattern "EEEE d MMMM" gives text such as "Monday 3 March".
        compose.onNodeWithText(LocalDateTime.now().format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.UK))).assertExists()
        compose.onNodeWithText("Long press any app in the app list to add it here.").assertExists()
        compose.onNodeWithText("Long press an app in the app list and choose Add to dock").assertExists()
        compose.onNodeWithText("WHICH DECIMA PRODUCTS DO YOU USE?").assertExists()
        // Picks one product; Done stores the set, and the assertions below expect own-business
        // planning on and client planning off for that choice alone.
        compose.onNodeWithText("Kestrel POS").performClick()
        compose.onNodeWithText("Done").performClick()
        compose.waitForIdle()
        assertEquals(setOf(DecimaProduct.POS), LauncherPrefs(app).products)
        assertTrue(vm.planner.withOwnBusiness)
        assertFalse(vm.planner.withClients)
        // Once a choice is stored the question no longer shows.
        compose.onNodeWithText("WHICH DECIMA PRODUCTS DO YOU USE?").assertDoesNotExist()
    }

    @Test
    fun firstRunLoadsEveryProfileSetsDefaultsOnceAndReloadsOnAPackageChange() {
        phone()
        start()
        val teams = vm.apps.first { it.label == "Teams" }
        assertTrue(teams.otherProfile)
        assertFalse(vm.apps.first { it.label == "Gmail" }.otherProfile)
        // Default dock: the dialer registered for ACTION_DIAL, then the package installed second.
        assertEquals(listOf(key("com.example.phone"), key("com.whatsapp")), vm.dock)
        assertEquals(listOf(key("com.google.android.gm"), teams.key), vm.home)
        assertEquals(setOf(key("com.google.android.gm"), teams.key), vm.workKeys)
        // The defaults are persisted at once, and the initialised flag marks them as laid down.
        assertEquals(vm.dock, LauncherPrefs(app).dock)
        assertTrue(LauncherPrefs(app).initialised)

        // Teams was on home by default, so this toggle takes it off before the reload below.
        vm.toggleHome(teams.key)
        install("Maps", "com.example.maps")
        // Fires the package callback the launcher registered, which reloads the apps; home must
        // still lack Teams afterwards.
        shadowOf(launcherApps).notifyPackageAdded("com.example.maps")
        until { vm.apps.any { it.label == "Maps" } }
        // The defaults are not laid down again.
        assertEquals(listOf(key("com.google.android.gm")), vm.home)
    }

    @Test
    fun drawerOpensSearchesSwitchesTabsJumpsToLettersAndCloses() {
        // Twelve apps plus one more make a list longer than the 900dp screen, so "Zulu" begins off
        // screen.
        listOf("Alpha", "Bravo", "Charlie", "Delta", "Echo", "Foxtrot", "Golf", "Hotel", "India", "Juliett", "Kilo", "Zulu")
            .forEach { install(it, "nato." + it.lowercase()) }
        install("Gmail", "com.google.android.gm")
        start()
        // A 400px upward swipe from the hint's centre opens the drawer.
        compose.onNodeWithText("Swipe up for apps").performTouchInput { swipe(center, Offset(center.x, center.y - 400f)) }
        compose.waitForIdle()
        assertEquals(Layer.DRAWER, vm.layer)

        // The index jumps to a letter far below.
        compose.onNodeWithText("Zulu").assertDoesNotExist()
        // Tapping the index letter scrolls the list until Zulu's row is composed.
        compose.onNodeWithText("Z").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Zulu").assertExists()

        compose.onNodeWithText("Work").performClick()
        compose.waitForIdle()
        // The chosen tab is persisted straight away.
        assertEquals(DrawerTab.WORK, LauncherPrefs(app).tab)
        // None of the twelve test apps is a work app, so the Work tab lists none of them.
        compose.onAllNodesWithText("Alpha").assertCountEquals(0)
        // Personal opens at its top: the heading "A" beside the index's "A".
        compose.onNodeWithText("Personal").performClick()
        compose.waitForIdle()
        // Two nodes read "A" only when the list is back at its top: the section heading and the
        // index letter.
        compose.onAllNodesWithText("A").assertCountEquals(2)
        compose.onNodeWithText("All").performClick()

        // Search shows only the matches, and Go launches the first.
        compose.onNode(hasSetTextAction()).performTextInput("li")
        compose.waitForIdle()
        compose.onNodeWithText("Juliett").assertExists()
        compose.onAllNodesWithText("Alpha").assertCountEquals(0)
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.waitForIdle()
        // single() also proves the IME action started exactly one app.
        assertEquals("nato.charlie", RecordingLauncherApps.started.single())

        // A pull down on the header closes it; so does Back.
        compose.onNodeWithText("All").performTouchInput { swipe(center, Offset(center.x, center.y + 300f)) }
        compose.waitForIdle()
        assertEquals(Layer.HOME, vm.layer)
        openDrawer()
        assertEquals(Layer.DRAWER, vm.layer)
        back()
        compose.waitForIdle()
        assertEquals(Layer.HOME, vm.layer)
    }

    @Test
    fun aCellLaunchesThroughLauncherAppsAndOnlyASuccessClearsTheSearch() {
        phone()
        start()
        openDrawer()
        compose.onNode(hasSetTextAction()).performTextInput("calc")
        compose.waitForIdle()
        compose.onAllNodesWithText("Calculator").onFirst().performClick()
        compose.waitForIdle()
        // The cell's launch goes through LauncherApps, which the shadow records by package.
        assertEquals(listOf("com.example.calc"), RecordingLauncherApps.started)
        assertEquals("", vm.query)

        vm.query = "calc"
        // A key that matches no installed app cannot launch, so the query stays as it was.
        vm.launch("0|gone/.Main")
        assertEquals("calc", vm.query)
    }

    @Test
    fun arrangeHomeAndDockFromTheMenusWithinTheirLimits() {
        phone()
        start()
        openDrawer()
        val calc = key("com.example.calc")
        // The dock first: its cells carry no label, so the drawer's stays the only "Calculator".
        longPress("Calculator")
        // Dock, then home: both append, so the calculator ends up last in each list.
        compose.onNodeWithText("Add to dock").performClick()
        longPress("Calculator")
        compose.onNodeWithText("Add to home").performClick()
        compose.waitForIdle()
        assertEquals(calc, vm.home.last())
        assertEquals(calc, vm.dock.last())
        back()
        compose.waitForIdle()

        // On the home screen: earlier, then out; the dock's cells carry no label.
        longPress("Calculator")
        // Home was [Gmail, Teams, calculator]; moving the calculator earlier gives [Gmail,
        // calculator, Teams].
        compose.onNodeWithText("Move earlier").performClick()
        compose.waitForIdle()
        assertEquals(listOf(key("com.google.android.gm"), calc, vm.apps.first { it.label == "Teams" }.key), LauncherPrefs(app).home)
        // Index 1 is the second unlabelled dock cell; the dock was [phone, WhatsApp, calculator],
        // so moving that cell left gives [WhatsApp, phone, calculator].
        compose.onAllNodes(hasLongClick and !hasAnyText)[1].performTouchInput { longClick() }
        compose.onNodeWithText("Move left").performClick()
        compose.waitForIdle()
        assertEquals(listOf(key("com.whatsapp"), key("com.example.phone"), calc), LauncherPrefs(app).dock)
        longPress("Calculator")
        compose.onNodeWithText("Remove from home").performClick()
        compose.waitForIdle()
        assertFalse(calc in LauncherPrefs(app).home)

        // Full lists ignore new keys, and the drawer's menu says so.
        (1..20).forEach { vm.toggleHome("k$it"); vm.toggleDock("k$it") }
        assertEquals(16, vm.home.size)
        assertEquals(5, LauncherPrefs(app).dock.size)
        openDrawer()
        longPress("Calculator")
        // With home full, the menu shows this entry disabled instead of an Add to home action.
        compose.onNodeWithText("Home page is full").assertIsNotEnabled()
    }

    @Test
    fun menuMovesBetweenWorkAndPersonalAndOpensInfoOrUninstall() {
        phone()
        start()
        openDrawer()
        val calc = key("com.example.calc")
        longPress("Calculator")
        // Adds the app's key to the persisted work keys; Move to Personal below removes it again.
        compose.onNodeWithText("Move to Work").performClick()
        compose.waitForIdle()
        assertTrue(calc in LauncherPrefs(app).workKeys)
        longPress("Calculator")
        compose.onNodeWithText("Move to Personal").performClick()
        compose.waitForIdle()
        assertFalse(calc in vm.workKeys)

        longPress("Calculator")
        compose.onNodeWithText("App info").performClick()
        assertEquals(listOf("com.example.calc"), RecordingLauncherApps.details)
        longPress("Calculator")
        // Uninstall starts an ACTION_DELETE intent whose data is "package:" followed by the
        // package name.
        compose.onNodeWithText("Uninstall").performClick()
        val delete = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, delete.action)
        assertEquals("package:com.example.calc", delete.dataString)
        // System apps offer no uninstall.
        longPress("Settings")
        compose.onNodeWithText("App info").assertExists()
        compose.onNodeWithText("Uninstall").assertDoesNotExist()
    }

    @Test
    fun settingsChangeTheIconStyleAndTheGreetingName() {
        phone()
        // An extra app put on home for the icon-style checks that follow.
        install("Samsung Phone", "com.samsung.android.dialer")
        start()
        vm.toggleHome(key("com.samsung.android.dialer"))
        compose.waitForIdle()
        // Tiled styles chip the work-profile app and the Samsung twin of a glyph.
        compose.onAllNodesWithContentDescription("Work profile").assertCountEquals(1)
        compose.onAllNodesWithText("S").assertCountEquals(1)
        vm.layer = Layer.SETTINGS
        compose.waitForIdle()
        // Invokes the node's click action directly instead of sending touch events.
        compose.onNodeWithText("Each app's own icon").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        assertEquals(IconStyle.ORIGINAL, LauncherPrefs(app).iconStyle)
        // Leading spaces in the typed name are trimmed before it is stored.
        compose.onNode(hasSetTextAction()).performTextInput("  Bea")
        compose.waitForIdle()
        assertEquals("Bea", LauncherPrefs(app).name)
        back()
        compose.waitForIdle()
        compose.onAllNodesWithContentDescription("Work profile").assertCountEquals(0)
        compose.onAllNodesWithText("S").assertCountEquals(0)
        compose.onNodeWithText("${greeting()}, Bea").assertExists()
    }

    @Test
    fun defaultHomeOfferedFromMenuAndSettingsUntilItIsTheDefault() {
        // Another package answers the HOME intent, so this launcher is not the default and both
        // entry points offer to change that.
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        shadowOf(app.packageManager).addResolveInfoForIntent(home,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.other.home"; name = "Home" } })
        start()
        compose.onNodeWithText(greeting(), substring = true).performTouchInput { longClick() }
        compose.onNodeWithText("Set as default home app").performClick()
        // Both entry points open the system home settings screen.
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(app).nextStartedActivity.action)
        vm.layer = Layer.SETTINGS
        compose.waitForIdle()
        compose.onNodeWithText("Make Decima Launcher the home screen").performClick()
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(app).nextStartedActivity.action)

        // Now only this app's MainActivity answers HOME, so settings shows the settings link and
        // the home menu drops the offer.
        shadowOf(app.packageManager).removeResolveInfosForIntent(home, "com.other.home")
        shadowOf(app.packageManager).addResolveInfoForIntent(home,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = app.packageName; name = MainActivity::class.java.name } })
        back()
        compose.waitForIdle()
        vm.layer = Layer.SETTINGS
        compose.waitForIdle()
        compose.onNodeWithText("Open home screen settings").assertExists()
        back()
        compose.waitForIdle()
        compose.onNodeWithText(greeting(), substring = true).performTouchInput { longClick() }
        compose.onNodeWithText("Change wallpaper").assertExists()
        compose.onNodeWithText("Set as default home app").assertDoesNotExist()
    }

    @Test
    fun wallpapersFromADesignOrAPhotoOnEachTargetAndThePhonesOwnPicker() {
        ShadowBuild.setManufacturer("samsung")
        start()
        vm.layer = Layer.SETTINGS
        compose.waitForIdle()
        compose.onNodeWithText("Choose a wallpaper").performClick()
        compose.waitForIdle()
        assertEquals(Layer.WALLPAPERS, vm.layer)
        // Thumbnails take the phone's own shape.
        val (w, h) = Wallpapers(app).screenSize()
        // useUnmergedTree is true so the description is found even when a parent merges its
        // children's semantics.
        until { compose.onAllNodes(hasContentDescription("Navy"), true).fetchSemanticsNodes().isNotEmpty() }
        val thumb = compose.onNode(hasContentDescription("Navy"), true).fetchSemanticsNode().size
        assertEquals(w.toFloat() / h, thumb.width.toFloat() / thumb.height, 0.02f)

        val wm = shadowOf(WallpaperManager.getInstance(app))
        compose.onNodeWithText("Rising bars").performClick()
        compose.onNodeWithText(WallpaperTarget.LOCK.title).performClick()
        until { ShadowToast.getTextOfLatestToast() == "Wallpaper set" }
        // A design set on the lock screen only leaves the home screen wallpaper unset and makes no
        // frosted copy.
        assertEquals(w to h, wm.getBitmap(WallpaperManager.FLAG_LOCK)!!.let { it.width to it.height })
        assertNull(wm.getBitmap(WallpaperManager.FLAG_SYSTEM))
        assertNull(GlassCopy.load(app))

        // A photo: the system picker answers with a picture, which goes on both screens.
        val photo = Uri.parse("content://photos/1")
        // A 400 by 300 PNG, served for the photo URI, lets the test check below that the photo is
        // resized to the screen.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        shadowOf(app.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(png) }
        compose.onNodeWithText("Choose a photo").performClick()
        scenario.onActivity {
            // Answers the picker request the activity just started, as the system picker would,
            // with the photo URI.
            val pick = shadowOf(it).nextStartedActivityForResult.intent
            shadowOf(it).receiveResult(pick, Activity.RESULT_OK, Intent().setData(photo))
        }
        until { compose.onAllNodesWithText(WallpaperTarget.BOTH.title).fetchSemanticsNodes().isNotEmpty() }
        // The count taken before the click makes the wait below end only on a new toast, since the
        // previous one already read "Wallpaper set".
        val toasts = ShadowToast.shownToastCount()
        compose.onNodeWithText(WallpaperTarget.BOTH.title).performClick()
        until { ShadowToast.shownToastCount() > toasts }
        assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast())
        // The 400 by 300 photo comes back at the screen's own size.
        assertEquals(w to h, wm.getBitmap(WallpaperManager.FLAG_SYSTEM)!!.let { it.width to it.height })
        // The drawer's frosted copy, for windows without live blur.
        assertNotNull(GlassCopy.load(app))

        // Samsung's always-on display picture goes to Pictures/Decima.
        val saved = ByteArrayOutputStream()
        // Captures the bytes written to the image row with id 1 so the test can check that a
        // picture was saved.
        shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved)
        compose.onNodeWithText("Save the Decima image to the Gallery").performSemanticsAction(SemanticsActions.OnClick)
        until { ShadowToast.getTextOfLatestToast() == "Saved to the Gallery" }
        val insert = shadowOf(app.contentResolver).insertStatements.last()
        assertEquals("Pictures/Decima", insert.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertTrue(saved.size() > 0)

        compose.onNodeWithText("Use the phone's own picker instead").performSemanticsAction(SemanticsActions.OnClick)
        val picker = shadowOf(app).nextStartedActivity
        // The started intent wraps ACTION_SET_WALLPAPER in EXTRA_INTENT rather than being that
        // action itself.
        assertEquals(Intent.ACTION_SET_WALLPAPER,
            picker.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
    }

    @Test
    fun barsFollowTheWallpaperAndADownwardSwipePullsTheShade() {
        // true in either position means dark icons, which the insets controller calls a light
        // appearance.
        fun bars(): Pair<Boolean, Boolean> {
            var light = false to false
            scenario.onActivity {
                val c = WindowCompat.getInsetsController(it.window, it.window.decorView)
                light = c.isAppearanceLightStatusBars to c.isAppearanceLightNavigationBars
            }
            return light
        }
        start()
        // A dark wallpaper (no colours known) gives light icons on home; the drawer's light sheet
        // darkens only the navigation icons.
        assertEquals(false to false, bars())
        openDrawer()
        assertEquals(false to true, bars())
        vm.goHome()
        compose.waitForIdle()

        // A 400px downward swipe on the greeting pulls the shade once and leaves the layer at
        // home.
        compose.onNodeWithText(greeting(), substring = true)
            .performTouchInput { swipe(center, Offset(center.x, center.y + 400f)) }
        compose.waitForIdle()
        assertEquals(1, RecordingStatusBar.expanded)
        assertEquals(Layer.HOME, vm.layer)

        // A light wallpaper turns both dark.
        scenario.close()
        ColouredWallpaper.colours = WallpaperColors(Color.valueOf(Color.WHITE), null, null, WallpaperColors.HINT_SUPPORTS_DARK_TEXT)
        start()
        assertTrue(vm.wallpaperLight)
        assertEquals(true to true, bars())
    }

    @Test
    fun backFromAnyLayerGoesHomeAndRelayMessagesToast() {
        start()
        // For each layer, Back returns home and clears any query left in the search field.
        for (layer in listOf(Layer.SETTINGS, Layer.WALLPAPERS, Layer.DRAWER, Layer.PLANNER)) {
            vm.layer = layer
            vm.query = "x"
            compose.waitForIdle()
            back()
            compose.waitForIdle()
            assertEquals(Layer.HOME, vm.layer)
            assertEquals("", vm.query)
        }
        // Setting a relay message shows it as a toast, and the message is then cleared to null.
        vm.relay.message = "Linked to Corner Shop"
        compose.waitForIdle()
        assertEquals("Linked to Corner Shop", ShadowToast.getTextOfLatestToast())
        assertNull(vm.relay.message)
    }
}
