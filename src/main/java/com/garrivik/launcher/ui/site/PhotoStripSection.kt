/*
 * Wires PhotoStrip's callbacks to the caller's snapshot list, so edits change that list in place
 * and recompose its readers.
 */
package com.garrivik.launcher.ui.site

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garrivik.launcher.site.Photo

/** A draft's photos, with adding and removing. */
@Composable
internal fun ColumnScope.PhotoStripSection(
    photos: SnapshotStateList<Photo>
) {
    // remove drops only the first equal photo and does nothing if none matches.
    PhotoStrip(photos, onAdd = { photos.add(it) }, onRemove = { photos.remove(it) })
}
