package com.garrivik.launcher.ui

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.garrivik.launcher.DecimaWallpaper
import com.garrivik.launcher.WallpaperTarget
import com.garrivik.launcher.Wallpapers

/** Draws the wallpaper and sets it on the home, the lock, or both. True when it worked. */
fun applyWallpaper(
    walls: Wallpapers,
    kind: DecimaWallpaper,
    screen: Pair<Int, Int>,
    target: WallpaperTarget,
    photo: MutableState<Bitmap?>,
): Boolean = runCatching {
    // Any exception from drawing or setting is caught and turned into false, so the caller never
    // sees a crash, only a failure message.
    walls.apply(walls.render(kind, screen.first, screen.second, currentPhoto(photo)), target)
}.isSuccess
