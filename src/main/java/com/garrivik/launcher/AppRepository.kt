package com.garrivik.launcher

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.AdaptiveIconDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import android.provider.MediaStore
import android.provider.Telephony
import android.util.LruCache

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap

/**
 * Installed apps, read through LauncherApps across every user profile.
 * Keys have the form "<userSerial>|<flattened component>".
 */
class AppRepository(private val context: Context) {

    private val launcherApps = context.getSystemService(LauncherApps::class.java)
    private val userManager = context.getSystemService(UserManager::class.java)

    private val infos = HashMap<String, LauncherActivityInfo>()
    private val icons = LruCache<String, ImageBitmap>(300) // "b<key>@<size>" badged, "p<key>@<size>" plain, "m<key>@<size>" monochrome
    private val noMonochrome = mutableSetOf<String>() // cache keys whose icon has no mono layer

    /** Enumerate all launchable apps across every user profile and cache the activities. */
    fun load(): List<AppEntry> {
        val entries = mutableListOf<AppEntry>()
        val freshInfos = HashMap<String, LauncherActivityInfo>()
        for (user in userManager.userProfiles) {
            val serial = userManager.getSerialNumberForUser(user)
            val activities = launcherApps.getActivityList(null, user)
            for (info in activities) {
                // The launcher leaves itself out of its own list.
                if (info.applicationInfo.packageName == context.packageName) continue
                // Including the user serial keeps an app that sits in both the main and the work
                // profile as two separate keys.
                val key = "$serial|${info.componentName.flattenToShortString()}"
                freshInfos[key] = info
                // A blank label falls back to the package name, so no entry shows empty.
                val label = info.label.toString().trim().ifEmpty { info.applicationInfo.packageName }
                entries += AppEntry(
                    key = key,
                    label = label,
                    packageName = info.applicationInfo.packageName,
                    otherProfile = user != Process.myUserHandle()
                )
            }
        }
        // The new map is built outside the lock, so readers see either the old set or the new one
        // and never a half-filled map.
        synchronized(infos) {
            infos.clear()
            infos.putAll(freshInfos)
        }
        return AppCatalog.sorted(entries)
    }

    private fun info(key: String): LauncherActivityInfo? = synchronized(infos) { infos[key] }

    /** Full-colour launcher icon, badged by default; plain returns the unbadged icon. */
    fun icon(key: String, sizePx: Int, badged: Boolean = true): ImageBitmap? {
        // Size and the badged flag are both part of the key, so one app at two sizes, or badged
        // and plain, takes separate cache slots.
        val cacheKey = (if (badged) "b" else "p") + key + "@" + sizePx
        icons[cacheKey]?.let { return it }
        val drawable = info(key)?.let {
            // Failing icon loads give null, just as an unknown key does.
            runCatching { if (badged) it.getBadgedIcon(0) else it.getIcon(0) }.getOrNull()
        } ?: return null
        val bitmap = drawable.toBitmap(sizePx, sizePx).asImageBitmap()
        icons.put(cacheKey, bitmap)
        return bitmap
    }

    /**
     * Monochrome icon — the adaptive icon's monochrome layer rendered to a bitmap.
     * Null when the app ships no mono layer or below API 33.
     */
    fun monochrome(key: String, sizePx: Int): ImageBitmap? {
        // The monochrome layer is read only from API 33 on; below that the result is always null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return null
        val cacheKey = "m$key@$sizePx"
        icons[cacheKey]?.let { return it }
        // A known miss returns null here before any icon is loaded.
        if (synchronized(noMonochrome) { cacheKey in noMonochrome }) return null
        val mono = info(key)
            ?.let { runCatching { it.getIcon(0) }.getOrNull() }
            ?.let { it as? AdaptiveIconDrawable }
            ?.monochrome
        if (mono == null) {
            // Remembering the miss stops later calls for this key and size from loading the icon
            // again, until clearIcons empties the set.
            synchronized(noMonochrome) { noMonochrome += cacheKey }
            return null
        }
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        // With size 96, pad is 24, so the layer is drawn over -24..120 and only its middle two
        // thirds lands in the bitmap.
        val pad = sizePx / 4 // draw past the bitmap edges by a quarter of the size on each side
        mono.setBounds(-pad, -pad, sizePx + pad, sizePx + pad)
        mono.draw(Canvas(bitmap))
        return bitmap.asImageBitmap().also { icons.put(cacheKey, it) }
    }

    /** Drop every cached icon. */
    fun clearIcons() {
        icons.evictAll()
        synchronized(noMonochrome) { noMonochrome.clear() }
    }

    /** Launch an app; bounds is passed on as the source rect. */
    fun launch(key: String, bounds: Rect? = null): Boolean {
        val info = info(key) ?: return false
        // Returns false when startMainActivity throws, for example when the activity is gone or
        // its profile is off.
        return runCatching {
            launcherApps.startMainActivity(info.componentName, info.user, bounds, null)
        }.isSuccess
    }

    /** Open the system App info screen. */
    fun openAppInfo(key: String) {
        val info = info(key) ?: return
        runCatching { launcherApps.startAppDetailsActivity(info.componentName, info.user, null, null) }
    }

    /** True for system-flagged apps; unknown keys count as system. */
    fun isSystemApp(key: String): Boolean =
        ((info(key)?.applicationInfo?.flags ?: 1) and ApplicationInfo.FLAG_SYSTEM) != 0

    fun uninstall(key: String) {
        val info = info(key) ?: return
        val intent = Intent(Intent.ACTION_DELETE, Uri.parse("package:${info.applicationInfo.packageName}"))
            .putExtra(Intent.EXTRA_USER, info.user)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A failed start is ignored; the call returns nothing either way.
        runCatching { context.startActivity(intent) }
    }

    /**
     * Dock defaults: the device's dialer, default SMS app, WhatsApp, browser and camera,
     * kept only when installed in the main profile, at most five.
     */
    fun defaultDock(apps: List<AppEntry>): List<String> {
        val pm = context.packageManager
        val dialer = pkgFor(pm, Intent(Intent.ACTION_DIAL))
        // distinct drops repeats, such as one package that both dials and texts, so it fills only
        // one dock slot.
        val wanted = listOf(dialer, messagesPkg(), "com.whatsapp", browserPkg(pm), cameraPkg(pm))
            .filterNotNull().distinct()
        val mainSerial = userManager.getSerialNumberForUser(Process.myUserHandle())
        return wanted
            .mapNotNull { pkg -> apps.firstOrNull { it.packageName == pkg && it.key.startsWith("$mainSerial|") }?.key }
            .take(LauncherPrefs.DOCK_LIMIT)
    }

    private fun pkgFor(pm: PackageManager, intent: Intent): String? {
        val resolved = pm.resolveActivity(intent, 0)?.activityInfo?.packageName ?: return null
        return if (resolved == "android") null else resolved // "android" means no real app matched
    }

    /** The system's default SMS app, or null if there is none. */
    private fun messagesPkg(): String? =
        runCatching { Telephony.Sms.getDefaultSmsPackage(context) }.getOrNull()

    /**
     * The URL is only used to find which app handles https links; nothing is loaded from it.
     */
    private fun browserPkg(pm: PackageManager): String? =
        pkgFor(pm, Intent(Intent.ACTION_VIEW, Uri.parse("https://browser-probe.example")))

    private fun cameraPkg(pm: PackageManager): String? =
        pkgFor(pm, Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA))

    /** Calls onChange, on the main looper, whenever packages are added, removed, changed or made (un)available.
     *  Returns what stops it. */
    fun watch(onChange: () -> Unit): () -> Unit {
        val main = Handler(Looper.getMainLooper())
        // Handing over the main Handler makes every callback, and so onChange, run on the main
        // thread.
        val callback = object : LauncherApps.Callback() {
            override fun onPackageRemoved(packageName: String, user: UserHandle) = onChange()
            override fun onPackageAdded(packageName: String, user: UserHandle) = onChange()
            override fun onPackageChanged(packageName: String, user: UserHandle) = onChange()
            override fun onPackagesAvailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) = onChange()
            override fun onPackagesUnavailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) = onChange()
        }
        launcherApps.registerCallback(callback, main)
        return { launcherApps.unregisterCallback(callback) }
    }
}
