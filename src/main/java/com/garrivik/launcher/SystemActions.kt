package com.garrivik.launcher

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings

/** The few things the launcher asks of the system itself. */
object SystemActions {

    /** Pulls down the notification shade, as the status bar's own swipe does. */
    fun expandNotifications(ctx: Context) {
        // StatusBarManager keeps this call out of the public API, so it is reached by name; a
        // phone that refuses it leaves the shade where it is.
        runCatching {
            val bar = ctx.getSystemService("statusbar")
            Class.forName("android.app.StatusBarManager").getMethod("expandNotificationsPanel").invoke(bar)
        }
    }

    /** Opens the system's wallpaper picker. */
    fun pickWallpaper(ctx: Context) {
        runCatching {
            ctx.startActivity(
                Intent.createChooser(Intent(Intent.ACTION_SET_WALLPAPER), "Choose a wallpaper")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /** True when this package answers the HOME intent by default. */
    fun isDefaultHome(ctx: Context): Boolean = runCatching {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        ctx.packageManager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo?.packageName == ctx.packageName
    }.getOrDefault(false)

    /** Opens the system page where the home app is chosen. */
    fun chooseHomeApp(ctx: Context) {
        runCatching {
            ctx.startActivity(Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
