package com.garrivik.launcher.site

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Makes a camera photo small enough to travel in a note: scaled down and saved as a JPEG whose
 * base64 text fits within [MAX_PHOTO_CHARS].
 */
object PhotoShrink {
    /** The longest side a note's photo starts at; it is scaled down further only if it must be. */
    private const val LONG_SIDE = 1600
    private const val THUMB_SIDE = 144

    /** A camera photo as a note's photo taken now; the work runs off the main thread. */
    suspend fun fileToPhoto(file: File, dir: File, caption: String?): Photo = withContext(Dispatchers.IO) {
        Photo(minuteNow(), shrink(file, dir), caption)
    }

    /** The photo in [file], shrunk, as base64 JPEG. */
    fun base64Jpeg(file: File): String = shrink(file, file.absoluteFile.parentFile ?: file.absoluteFile)

    /** A small bitmap of a note's photo for the strip; null when the data is not a picture. */
    fun thumbnail(data: String): Bitmap? = runCatching {
        val bytes = Base64.getDecoder().decode(data)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val opts = BitmapFactory.Options().apply { inSampleSize = sample(bounds, THUMB_SIDE) }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
    }.getOrNull()

    /**
     * Each try is written to a scratch file in [dir], so the size is known from the file before
     * any base64 is made: quality steps down from 80 to 50, then the picture is made smaller by a
     * quarter and the steps start again.
     */
    private fun shrink(file: File, dir: File): String {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        file.inputStream().use { BitmapFactory.decodeStream(it, null, bounds) }
        val opts = BitmapFactory.Options().apply { inSampleSize = sample(bounds, LONG_SIDE) }
        val picture = file.inputStream().use { BitmapFactory.decodeStream(it, null, opts) }
            ?: error("The camera file is not a picture.")
        val scratch = File.createTempFile("shrink", ".jpg", dir)
        try {
            var side = LONG_SIDE
            var quality = 80
            while (true) {
                val scale = minOf(1f, side.toFloat() / maxOf(picture.width, picture.height))
                val sized = Bitmap.createScaledBitmap(picture, maxOf(1, (picture.width * scale).toInt()),
                    maxOf(1, (picture.height * scale).toInt()), true)
                scratch.outputStream().use { sized.compress(Bitmap.CompressFormat.JPEG, quality, it) }
                // Base64 gives four characters for every three bytes, padded.
                if ((scratch.length() + 2) / 3 * 4 <= MAX_PHOTO_CHARS) {
                    return Base64.getEncoder().encodeToString(scratch.readBytes())
                }
                if (quality > 50) quality -= 10 else { side = side * 3 / 4; quality = 80 }
            }
        } finally {
            scratch.delete()
        }
    }

    /** The power of two that brings the longest side near [side] without going under it. */
    private fun sample(bounds: BitmapFactory.Options, side: Int): Int {
        var n = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (n * 2) >= side) n *= 2
        return n
    }
}
