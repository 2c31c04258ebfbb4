/*
 * Loads the picked photo on the IO dispatcher and stores the result in the photo state. It
 * switches the chosen design to PHOTO only when that state holds a bitmap afterwards.
 */
package com.garrivik.launcher.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.garrivik.launcher.DecimaWallpaper
import com.garrivik.launcher.Wallpapers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads a chosen picture and chooses it, or says it could not be opened. */
suspend fun pickPhotoWallpaper(
    walls: Wallpapers,
    uri: Uri,
    screen: Pair<Int, Int>,
    photo: MutableState<Bitmap?>,
    choosing: MutableState<DecimaWallpaper>,
    context: Context,
) {
    val loaded = withContext(Dispatchers.IO) { loadPickedPhoto(walls, uri, screen) }
    updatePhoto(photo, loaded)
    // This reads the state back after updatePhoto, so the choice follows what was stored rather
    // than the local result.
    if (currentPhoto(photo) != null) updateChoosing(choosing, DecimaWallpaper.PHOTO)
    else wallpaperScreenSay(context, "That picture could not be opened.")
}
