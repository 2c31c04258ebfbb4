/*
 * Shows a short note above a photo strip captioned "Hour meter", backed by a caller-owned
 * SnapshotStateList, so added or removed photos update both this view and anything else reading
 * that list.
 */
package com.garrivik.launcher.ui.site

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.sp

import com.garrivik.launcher.site.Photo
import com.garrivik.launcher.ui.muted

internal class MeterPhotosContent(
    private val photos: SnapshotStateList<Photo>,
) {

    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        Text(
            "A photo goes with the reading, so the customer can be shown it.",
            color = muted,
            fontSize = 12.sp,
        )
        PhotoStrip(
            photos = photos,
            onAdd = { photos.add(it) },
            onRemove = { photos.remove(it) },
            caption = "Hour meter",
        )
    }
}
