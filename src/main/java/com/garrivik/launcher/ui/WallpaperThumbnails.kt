package com.garrivik.launcher.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.garrivik.launcher.DecimaWallpaper
import com.garrivik.launcher.Wallpapers

/** The previews are the generated designs themselves, so they are what you get. */
fun wallpaperThumbnails(
    w: Int,
    h: Int,
    walls: Wallpapers,
): Map<DecimaWallpaper, ImageBitmap> =
    DecimaWallpaper.entries.associateWith { d ->
        walls.render(d, w, h, if (d == DecimaWallpaper.PHOTO) samplePhoto(w, h) else null)
            .asImageBitmap()
    }
