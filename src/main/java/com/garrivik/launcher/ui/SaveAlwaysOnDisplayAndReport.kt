package com.garrivik.launcher.ui

import android.content.Context

import com.garrivik.launcher.Wallpapers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Saves the always on display to the Gallery, off the main thread, then says how it went. */
suspend fun saveAlwaysOnDisplayAndReport(walls: Wallpapers, context: Context) {
    // The save runs on the IO dispatcher, and only the report comes back to the caller's context
    // to be shown.
    val ok = withContext(Dispatchers.IO) { saveAlwaysOnDisplay(walls) }
    wallpaperScreenSay(
        context,
        if (ok) "Saved to the Gallery, in Pictures, Decima." else "It could not be saved to the Gallery.",
    )
}
