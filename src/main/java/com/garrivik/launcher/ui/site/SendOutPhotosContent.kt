/*
 * Shows the send-out photo strip and writes each added or removed photo straight into the shared
 * snapshot list, so anything reading that list recomposes.
 */
package com.garrivik.launcher.ui.site

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.garrivik.launcher.site.Photo

internal class SendOutPhotosContent(
    private val photos: SnapshotStateList<Photo>,
) {
  @Composable
  operator fun invoke(scope: ColumnScope) {
    // Both lambdas are remembered, so the same instances are passed on every recomposition.
    PhotoStrip(
      photos,
      onAdd = remember { { photos.add(it) } },
      onRemove = remember { { photos.remove(it) } },
    )
  }
}
