/*
 * Shows a photo strip over a caller-owned SnapshotStateList, adding and removing photos in place
 * so changes reach whoever holds the list.
 */
package com.garrivik.launcher.ui.site

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.garrivik.launcher.site.Photo

internal class ReceivedPhotosContent(
    private val photos: SnapshotStateList<Photo>,
) {

    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        PhotoStrip(photos, onAdd = { photos.add(it) }, onRemove = { photos.remove(it) })
    }
}
