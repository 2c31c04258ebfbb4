package com.garrivik.launcher.ui.site

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

import com.garrivik.launcher.site.Signature
import com.garrivik.launcher.site.minuteNow

// A signature as it is being drawn: the finished strokes, the stroke in progress, and the
// size of the pad it is drawn on.
class Drawn {
    /**
     * A snapshot list, so adding a finished stroke redraws the pad.
     */
    val strokes: SnapshotStateList<List<Offset>> = mutableStateListOf<List<Offset>>()
    var current by mutableStateOf(listOf<Offset>())
    var size by mutableStateOf(IntSize.Zero)

    /**
     * A stroke still being drawn counts, so the pad is not empty even before the first stroke is
     * finished.
     */
    val empty get() = strokes.isEmpty() && current.isEmpty()

    /**
     * Both the finished strokes and the stroke in progress are cleared, so nothing half-drawn is
     * left behind.
     */
    fun clear() { strokes.clear(); current = emptyList() }

    // Fits the finished strokes to the pad size as a signature by the given person.
    fun signature(by: String): Signature? = Signature.fit(
        by = by,
        at = minuteNow(),
        drawn = strokes.map { stroke -> stroke.map { it.x to it.y } },
        padWidth = size.width.toFloat(),
        padHeight = size.height.toFloat(),
    )
}
