package com.garrivik.launcher.ui

import android.graphics.Bitmap
import android.net.Uri

import com.garrivik.launcher.Wallpapers

/** Loads the picked photo at the size the wallpaper needs. */
fun loadPickedPhoto(walls: Wallpapers, uri: Uri, screen: Pair<Int, Int>): Bitmap? =
    walls.loadPhoto(uri, maxOf(screen.first, screen.second))
