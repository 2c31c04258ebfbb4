package com.garrivik.launcher.site

import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * A signature: the signer's name plus the ink. Drawn onto a fixed grid, then
 * thinned to a bounded number of points per stroke. It is a vector, never a
 * picture, so it can be redrawn at any size.
 */
data class Signature(
    val by: String,
    val at: String,
    val strokes: List<List<Pair<Int, Int>>>,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("by", by).put("at", at)
        .put("strokes", JSONArray(strokes.map { s ->
            JSONArray(s.map { (x, y) -> JSONArray().put(x).put(y) })
        }))

    companion object {
        /** The fixed grid, 1000 by 400 (250:100). */
        const val WIDTH = 1000
        // Points are clamped to 0..WIDTH and 0..HEIGHT inclusive, so the edge value itself is
        // valid.
        const val HEIGHT = 400

        /**
         * Fit the drawn strokes into the grid at one scale, so the shape keeps
         * its proportions and sits where it was drawn rather than stretching.
         *
         * Scale is the smaller of the two axis ratios. Using a single factor
         * for both axes is what keeps it from being distorted.
         */
        fun fit(
            by: String,
            at: String,
            drawn: List<List<Pair<Float, Float>>>,
            padWidth: Float,
            padHeight: Float,
        ): Signature? {
            // A zero or negative pad size would make the scale infinite or negative, so no
            // signature is made.
            if (padWidth <= 0f || padHeight <= 0f) return null
            // One factor for both axes: a 500 by 400 pad gives min(2.0, 1.0) = 1.0, so x reaches
            // only 500 of the 1000 grid.
            val scale = min(WIDTH / padWidth, HEIGHT / padHeight)
            val strokes = drawn.map { stroke ->
                stroke.map { (x, y) ->
                    (x * scale).toInt().coerceIn(0, WIDTH) to
                        (y * scale).toInt().coerceIn(0, HEIGHT)
                }
                    .fold(mutableListOf<Pair<Int, Int>>()) { acc, p ->
                        if (acc.lastOrNull() != p) acc.add(p)
                        // Collapsing repeats only drops consecutive duplicates, since clamping can
                        // land neighbouring points on the same cell.
                        acc
                    }
            }
                .map { thin(it, max = 500) }
                .filter { it.size >= 2 }
                .take(80)

            // Strokes under two points are dropped first, so a pad of lone dots also yields null.
            if (strokes.isEmpty() || by.isBlank()) return null
            return Signature(by.trim(), at, strokes)
        }

        /**
         * Keep the shape, drop the points: picks [max] points spread evenly
         * along the stroke.
         */
        private fun thin(points: List<Pair<Int, Int>>, max: Int): List<Pair<Int, Int>> {
            if (points.size <= max) return points
            // Spreading max picks over size-1 gaps makes the first and last points always kept;
            // for 1000 points and max 500 the step is 999/499, about 2.0.
            val step = (points.size - 1).toDouble() / (max - 1)
            return (0 until max).map { points[(it * step).roundToInt()] }
        }
    }
}
