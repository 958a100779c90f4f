/*
 * Loads an image file as a Bitmap turned upright by its EXIF orientation tag, and returns null
 * instead of throwing when reading or decoding fails.
 */
package com.bratemex.memory.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface

object BitmapUtils {
    fun decodeImage(path: String): Bitmap? {
        return try {
            val exifInterface = ExifInterface(path)
            val orientation = exifInterface.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            val op = BitmapFactory.Options()
            op.inSampleSize = 1
            op.inJustDecodeBounds = false
            // Decodes at full resolution. A file that cannot be decoded gives null here, the
            // bmp.width access below then throws, and the catch turns that into a null result.
            val bmp = BitmapFactory.decodeFile(path, op)
            val matrix = Matrix()
            // Only the three plain rotation tags change the matrix; any other orientation,
            // mirrored ones included, keeps the identity matrix.
            when {
                orientation == ExifInterface.ORIENTATION_ROTATE_90 -> {
                    matrix.postRotate(90f)
                }
                orientation == ExifInterface.ORIENTATION_ROTATE_180 -> {
                    matrix.postRotate(180f)
                }
                orientation == ExifInterface.ORIENTATION_ROTATE_270 -> {
                    matrix.postRotate(270f)
                }
            }
            val resizeBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)
            // With an identity matrix, createBitmap may return the source bitmap itself, so the
            // source is recycled only when a new bitmap was made.
            if (resizeBmp != bmp) {
                bmp.recycle()
            }
            resizeBmp
        } catch (e: Exception) {
            null
        }


    }
}
