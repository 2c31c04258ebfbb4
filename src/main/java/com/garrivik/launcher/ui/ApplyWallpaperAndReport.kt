/*
 * Runs applyWallpaper on the IO dispatcher, then clears the busy flag and builds a message from
 * the result and the target for wallpaperScreenSay. The message says which screens now show
 * kind.title.
 */
package com.garrivik.launcher.ui

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.garrivik.launcher.DecimaWallpaper
import com.garrivik.launcher.WallpaperTarget
import com.garrivik.launcher.Wallpapers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sets the wallpaper off the main thread, clears the busy flag, then says how it went. */
suspend fun applyWallpaperAndReport(
    target: WallpaperTarget,
    kind: DecimaWallpaper,
    walls: Wallpapers,
    screen: Pair<Int, Int>,
    photo: MutableState<Bitmap?>,
    busy: MutableState<Boolean>,
    context: Context,
) {
    val ok = withContext(Dispatchers.IO) { applyWallpaper(walls, kind, screen, target, photo) }
    // The flag is cleared whether the apply worked or not. applyWallpaper reports failure as false
    // rather than throwing.
    updateBusy(busy, false)
    // A failed apply gives the same message for every target. A success names the screens for the
    // chosen target.
    val say = if (!ok) "The wallpaper could not be set." else when (target) {
        WallpaperTarget.HOME -> "${kind.title} is on your home screen."
        WallpaperTarget.LOCK -> "${kind.title} is on your lock screen."
        WallpaperTarget.BOTH -> "${kind.title} is on your home and lock screens."
    }
    wallpaperScreenSay(context, say)
}
