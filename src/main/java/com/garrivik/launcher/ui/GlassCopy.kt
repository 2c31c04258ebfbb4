package com.garrivik.launcher.ui

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.io.FileOutputStream

// An app-private, downscaled and blurred copy of the wallpaper, cached on disk
// together with the id of the wallpaper it was made from.
object GlassCopy {
    // Copy resolution: small enough to box-blur cheaply, scaled up to fill.
    private const val WIDTH = 64

    private fun file(ctx: Context) = File(ctx.filesDir, "drawer-glass.png")

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("glass", Context.MODE_PRIVATE)

    // Downscale + blur the current wallpaper and remember which one it was made
    // from.
    fun save(ctx: Context, wallpaper: Bitmap, id: Int): Result<Unit> = runCatching {
        // Height keeps the aspect ratio at 64 wide, e.g. 1080x2400 gives 142; at least 1 so a very
        // wide image still scales.
        val h = ((wallpaper.height * WIDTH).toFloat() / wallpaper.width).toInt().coerceAtLeast(1)
        // The copy makes the bitmap mutable ARGB_8888, which getPixels/setPixels and the channel
        // maths rely on.
        val small =
            Bitmap.createScaledBitmap(wallpaper, WIDTH, h, true).copy(Bitmap.Config.ARGB_8888, true)
        repeat(3) { boxBlur(small, 2) } // ~3 strong passes ≈ a good gaussian
        FileOutputStream(file(ctx)).use { small.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The id is written only after the file is, so a failed write never pairs a new id with an
        // old image.
        prefs(ctx).edit().putInt("id", id).apply()
    }

    // The cached copy, but only while the home-screen wallpaper hasn't changed —
    // otherwise null.
    fun load(ctx: Context): ImageBitmap? = runCatching {
        val id = WallpaperManager.getInstance(ctx).getWallpaperId(WallpaperManager.FLAG_SYSTEM)
        // Non-positive ids and a missing stored id (-1) both count as no match, so an unknown
        // wallpaper never reuses the cache.
        if (prefs(ctx).getInt("id", -1) != id || id <= 0) return null
        BitmapFactory.decodeFile(file(ctx).path)?.asImageBitmap()
    }.getOrNull()

    // Separable box blur, in place. Three passes approximate a gaussian.
    private fun boxBlur(b: Bitmap, r: Int) {
        val w = b.width; val h = b.height
        val px = IntArray(w * h)
        b.getPixels(px, 0, w, 0, 0, w, h)
        val tmp = IntArray(w * h)

        // Each pass averages a `len`-long window along a `lines`-long axis; `at`
        // maps (line, position) to an index in the flat pixel array.
        fun pass(len: Int, lines: Int, src: IntArray, dst: IntArray, at: (Int, Int) -> Int) {
            for (line in 0 until lines) for (i in 0 until len) {
                var a = 0; var rr = 0; var g = 0; var bl = 0; var n = 0
                for (k in -r..r) {
                    // Positions past either end clamp to the edge pixel, so borders keep a full
                    // window and don't darken.
                    val c = src[at(line, (i + k).coerceIn(0, len - 1))]
                    a += c ushr 24; rr += c shr 16 and 0xff; g += c shr 8 and 0xff; bl += c and 0xff; n++
                }
                // With r=2 each window is always 5 samples, so n is never zero.
                dst[at(line, i)] = (a / n shl 24) or (rr / n shl 16) or (g / n shl 8) or (bl / n)
            }
        }
        // The horizontal pass must read px and write tmp; the vertical pass then reads tmp, so
        // neither overwrites pixels it still needs.
        pass(w, h, px, tmp) { y, x -> y * w + x }  // horizontal: px  -> tmp
        pass(h, w, tmp, px) { x, y -> y * w + x }  // vertical:   tmp -> px
        b.setPixels(px, 0, w, 0, 0, w, h)
    }
}
