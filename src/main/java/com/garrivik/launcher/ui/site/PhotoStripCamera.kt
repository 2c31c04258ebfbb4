package com.garrivik.launcher.ui.site

import android.content.Context

import androidx.compose.runtime.MutableState

import com.garrivik.launcher.site.Photo
import com.garrivik.launcher.site.PhotoShrink
import com.garrivik.launcher.site.minuteNow

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// What a finished shot becomes: shrunk to a base64 JPEG on a background thread, the file
// deleted, and either a photo handed on or the driver asked to take it again.
internal suspend fun photoStripCamera(
    shot: File,
    context: Context,
    onAdd: (Photo) -> Unit,
    caption: String,
    working: MutableState<Boolean>,
) {
    val shrunk = try {
        withContext(Dispatchers.Default) {
            // Any failure while shrinking becomes null, so a bad shot asks for a retake instead of
            // throwing.
            runCatching { PhotoShrink.base64Jpeg(shot) }.getOrNull()
        }
    } finally {
        // The file is deleted whether or not shrinking worked, or was cancelled, so no shot is
        // left on disk.
        shot.delete()
        working.value = false
    }
    if (shrunk == null) say(context, "That photo could not be used. Take it again.")
    else onAdd(Photo(at = minuteNow(), data = shrunk, caption = caption))
}
