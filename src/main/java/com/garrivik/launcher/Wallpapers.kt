package com.garrivik.launcher

import android.app.WallpaperManager
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.garrivik.launcher.ui.GlassCopy
import java.io.File

/** Draws the Decima wallpapers at the phone's own size and sets them through the system. */
class Wallpapers(private val context: Context) {

    /** The real screen, width then height, in pixels. */
    fun screenSize(): Pair<Int, Int> {
        val wm = context.getSystemService(WindowManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val b = wm.maximumWindowMetrics.bounds
            return b.width().coerceAtLeast(1) to b.height().coerceAtLeast(1)
        }
        val dm = DisplayMetrics()
        @Suppress("DEPRECATION")
        wm.defaultDisplay.getRealMetrics(dm)
        return dm.widthPixels.coerceAtLeast(1) to dm.heightPixels.coerceAtLeast(1)
    }

    /** One design at w x h; PHOTO draws [photo] under a navy veil, or plain navy without one. */
    fun render(kind: DecimaWallpaper, w: Int, h: Int, photo: Bitmap? = null): Bitmap {
        val width = w.coerceAtLeast(1)
        val height = h.coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val wf = width.toFloat()
        val hf = height.toFloat()
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        when (kind) {
            DecimaWallpaper.NAVY -> {
                p.shader = LinearGradient(0f, 0f, 0f, hf, NAVY_TOP, NAVY_BOTTOM, Shader.TileMode.CLAMP)
                c.drawRect(0f, 0f, wf, hf, p)
            }
            DecimaWallpaper.BARS -> {
                p.shader = LinearGradient(0f, 0f, 0f, hf, NAVY_TOP, NAVY_BOTTOM, Shader.TileMode.CLAMP)
                c.drawRect(0f, 0f, wf, hf, p)
                p.shader = null
                // Seven bars rising left to right along the lower third, green at the last.
                val n = 7
                val gap = wf / (n * 3 + 1)
                val barW = gap * 2
                for (i in 0 until n) {
                    val left = gap + i * (barW + gap)
                    val top = hf * (0.92f - 0.05f * (i + 1))
                    p.color = if (i == n - 1) GREEN else WHITE_FAINT
                    c.drawRoundRect(RectF(left, top, left + barW, hf * 0.92f), barW / 4, barW / 4, p)
                }
            }
            DecimaWallpaper.BLACK -> c.drawColor(0xFF000000.toInt())
            DecimaWallpaper.GREEN -> {
                c.drawColor(GREEN_PALE)
                p.shader = RadialGradient(wf * 0.8f, hf * 0.15f, maxOf(wf, hf) * 0.9f,
                    GREEN, GREEN_PALE, Shader.TileMode.CLAMP)
                c.drawRect(0f, 0f, wf, hf, p)
            }
            DecimaWallpaper.PHOTO -> {
                if (photo != null) {
                    drawCover(c, photo, width, height)
                    c.drawColor(NAVY_VEIL)
                } else c.drawColor(NAVY_BOTTOM)
            }
        }
        return bmp
    }

    /** Sets [bitmap] on the home screen, the lock screen or both; false when the system refused. */
    fun apply(bitmap: Bitmap, target: WallpaperTarget): Boolean = runCatching {
        val wm = WallpaperManager.getInstance(context)
        val which = when (target) {
            WallpaperTarget.HOME -> WallpaperManager.FLAG_SYSTEM
            WallpaperTarget.LOCK -> WallpaperManager.FLAG_LOCK
            WallpaperTarget.BOTH -> WallpaperManager.FLAG_SYSTEM or WallpaperManager.FLAG_LOCK
        }
        // The system answers 0 when it did not take the wallpaper.
        val set = wm.setBitmap(bitmap, null, true, which) != 0
        // The drawer's frosted copy follows the home screen, for phones without live blur, and
        // is tied to the id GlassCopy.load checks.
        if (set && target != WallpaperTarget.LOCK)
            GlassCopy.save(context, bitmap, wm.getWallpaperId(WallpaperManager.FLAG_SYSTEM))
        set
    }.getOrDefault(false)

    /** The picked photo, scaled to cover w x h and cropped to it; null when it can't be read. */
    fun loadPhoto(uri: Uri, w: Int, h: Int): Bitmap? = runCatching {
        val src = decode(uri) { ow, oh -> ow / 2 >= w && oh / 2 >= h } ?: return null
        val out = Bitmap.createBitmap(w.coerceAtLeast(1), h.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        drawCover(Canvas(out), src, out.width, out.height)
        out
    }.getOrNull()

    /** The picked photo, its longer side at most [maxSide]; null when it can't be read. */
    fun loadPhoto(uri: Uri, maxSide: Int): Bitmap? = runCatching {
        val src = decode(uri) { ow, oh -> maxOf(ow, oh) / 2 >= maxSide } ?: return null
        val side = maxOf(src.width, src.height)
        if (side <= maxSide) src
        else Bitmap.createScaledBitmap(src, src.width * maxSide / side, src.height * maxSide / side, true)
    }.getOrNull()

    /** Saves the always-on-display picture to the Gallery. */
    fun saveMarkToGallery(): Boolean = saveToGallery(aodImage(), "Decima mark")

    /** The decima_d mark in green, centred on black, for Samsung's always-on display. */
    fun aodImage(): Bitmap {
        val size = 1000
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(0xFF000000.toInt())
        ContextCompat.getDrawable(context, R.drawable.decima_d)?.mutate()?.let { d ->
            val inset = size / 5
            d.setBounds(inset, inset, size - inset, size - inset)
            d.colorFilter = PorterDuffColorFilter(GREEN, PorterDuff.Mode.SRC_IN)
            d.draw(c)
        }
        return bmp
    }

    /** Writes [bitmap] as a PNG to Pictures/Decima through MediaStore; false on failure. */
    fun saveToGallery(bitmap: Bitmap, title: String): Boolean = runCatching {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "$title.png")
            put(MediaStore.Images.Media.TITLE, title)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Decima")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            } else {
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Decima")
                dir.mkdirs()
                @Suppress("DEPRECATION")
                put(MediaStore.Images.Media.DATA, File(dir, "$title.png").path)
            }
        }
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        try {
            resolver.openOutputStream(uri)!!.use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
        } catch (e: Exception) {
            resolver.delete(uri, null, null)
            throw e
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
        }
    }.isSuccess

    /** Decodes [uri], halving the size while [halve] says the halved size is still enough. */
    private fun decode(uri: Uri, halve: (Int, Int) -> Boolean): Bitmap? {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (halve(bounds.outWidth / sample, bounds.outHeight / sample)) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        return resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
    }

    /** Draws [photo] centred to cover w x h, cropping whatever overhangs. */
    private fun drawCover(c: Canvas, photo: Bitmap, w: Int, h: Int) {
        val scale = maxOf(w.toFloat() / photo.width, h.toFloat() / photo.height)
        val sw = (w / scale).toInt().coerceIn(1, photo.width)
        val sh = (h / scale).toInt().coerceIn(1, photo.height)
        val sx = (photo.width - sw) / 2
        val sy = (photo.height - sh) / 2
        c.drawBitmap(photo, Rect(sx, sy, sx + sw, sy + sh), Rect(0, 0, w, h), Paint(Paint.FILTER_BITMAP_FLAG))
    }

    private companion object {
        const val NAVY_TOP = 0xFF1E3D61.toInt()
        const val NAVY_BOTTOM = 0xFF17304D.toInt()
        const val NAVY_VEIL = 0x8C17304D.toInt()
        const val GREEN = 0xFF9BC43D.toInt()
        const val GREEN_PALE = 0xFFEAF3D6.toInt()
        const val WHITE_FAINT = 0x2EFFFFFF
    }
}
