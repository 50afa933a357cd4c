/*
 * Turns an image behind a content Uri into JPEG bytes of at most LIMIT. The Uri is opened three
 * times: for dimensions only, for a power-of-two subsampled decode, and for the EXIF orientation.
 * One matrix pass then reorients and scales the bitmap. It is compressed at falling quality and
 * shrinking size until it fits.
 */
package com.briveno.crm

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri

import java.io.ByteArrayOutputStream

import kotlin.math.min

internal object WeekPhoto {
    private const val LIMIT = 1_048_576

    fun jpeg(c: Context, uri: Uri): ByteArray {
        val r = c.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        r.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // Throws IllegalArgumentException when the stream cannot be opened or holds no decodable
        // image, because the bounds stay unset.
        require(bounds.outWidth > 0 && bounds.outHeight > 0)
        // Double the subsampling until the longest side is at most 3600 px
        var sample = 1
        // An 8000 px side gives 8000, then 4000, then 2000, so the sample ends at 4.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 3600) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val src = requireNotNull(r.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) })
        // Any failure reading EXIF yields null, which matches no branch below, so the decoded
        // orientation is kept.
        val quarter = runCatching {
            r.openInputStream(uri)?.use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
        }.getOrNull()

        try {
            val matrix = Matrix()
            when (quarter) {
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
                ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
                ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90f); matrix.postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            }
            // Caps the longest side at 2560 px without enlarging: 4000 px gives 0.64 and 2000 px
            // gives 1.
            val scale = min(1f, 2560f / maxOf(src.width, src.height))
            matrix.postScale(scale, scale)
            // When createBitmap returns a new bitmap, src is recycled at once; otherwise src
            // itself is used.
            var image = if (matrix.isIdentity) src else Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true).takeIf { it != src }?.also { src.recycle() } ?: src
            try {
                // Try each quality; if none fits the limit, shrink the image by a fifth and retry
                while (true) {
                    var ready: ByteArray? = null
                    for (quality in listOf(86, 75)) {
                        val out = ByteArrayOutputStream()
                        check(image.compress(Bitmap.CompressFormat.JPEG, quality, out))
                        if (out.size() <= LIMIT) { ready = out.toByteArray(); break }
                    }
                    if (ready != null) return ready
                    // Each round cuts both sides to four fifths, never below 1 px; 2000x1500
                    // becomes 1600x1200.
                    val smaller = Bitmap.createScaledBitmap(image, maxOf(1, image.width * 4 / 5), maxOf(1, image.height * 4 / 5), true)
                    // At a size that no longer shrinks, such as 1x1, createScaledBitmap returns
                    // the same bitmap, and this ends the loop with an exception instead of
                    // repeating forever.
                    require(smaller != image)
                    image.recycle()
                    image = smaller
                }
            } finally {
                image.recycle()
            }
        } finally {
            src.recycle()
        }
    }
}
