// Stand-in for android_extend's ImageConverter (com.guo.android_extend), which no reachable
// registry serves: converts a bitmap's pixels to NV21 with the BT.601 integer formulas.
package com.guo.android_extend.image

import android.graphics.Bitmap

class ImageConverter {
    private var width = 0
    private var height = 0
    private var format = 0
    private var pixels: IntArray? = null

    fun initial(width: Int, height: Int, format: Int) {
        this.width = width
        this.height = height
        this.format = format
        pixels = IntArray(width * height)
    }

    /**
     * Writes the bitmap into data (width * height * 3 / 2 bytes): the Y plane, then one V,U pair per
     * 2x2 block taken from its top-left pixel. Only NV21 (2050) is made; any other format gives false.
     */
    fun convert(bitmap: Bitmap, data: ByteArray): Boolean {
        val px = pixels ?: return false
        if (format != CP_PAF_NV21) return false
        bitmap.getPixels(px, 0, width, 0, 0, width, height)
        val frame = width * height
        for (j in 0 until height) for (i in 0 until width) {
            val c = px[j * width + i]
            val r = c shr 16 and 0xff
            val g = c shr 8 and 0xff
            val b = c and 0xff
            data[j * width + i] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
            if (j % 2 == 0 && i % 2 == 0 && j + 1 < height && i + 1 < width) {
                val k = frame + j / 2 * width + i
                data[k] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
                data[k + 1] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
            }
        }
        return true
    }

    fun destroy() {
        pixels = null
    }

    companion object {
        const val CP_PAF_NV21 = 2050
    }
}
