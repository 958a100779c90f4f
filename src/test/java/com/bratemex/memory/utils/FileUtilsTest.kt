/*
 * Round-trip tests of FileUtils storage: JPEG crops in the private face directory, the face JSON
 * file, the upload file and the face-bag file written from a stream. Each write is read back and
 * compared with the input.
 */
package com.bratemex.memory.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.bratemex.memory.App
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileUtilsTest {
    @Test
    fun faceFilesWrittenAndReadBack() {
        val faceDir = App.appContext.getDir("face", Context.MODE_PRIVATE)
        val uri = FileUtils.saveBitmap(Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888))
        val crop = File(uri.path!!)
        // Crops are returned as file uris inside the app's private "face" directory.
        assertEquals("file" to faceDir, uri.scheme to crop.parentFile)
        val bytes = crop.readBytes()
        // The first two bytes are the JPEG start marker, so saveBitmap writes JPEG.
        assertEquals(listOf(0xFF, 0xD8), bytes.take(2).map { it.toInt() and 0xFF })
        assertEquals(8, BitmapFactory.decodeFile(crop.path).width)
        // 连续保存, 同一毫秒内也各得一个文件
        assertEquals(20, List(20) { FileUtils.saveBitmap(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)) }.toSet().size)
        // 长于读缓冲 1024 字节
        val json = "[" + (1..200).joinToString(",") { "{\"name\":\"n$it\"}" } + "]"
        // The 200-entry JSON is well over 1024 bytes, so reading it back needs more than one
        // buffer fill.
        FileUtils.saveFaceFile(json)
        assertEquals(json, FileUtils.openFaceFile())
        FileUtils.saveFaceFile("[]")
        assertEquals("[]", FileUtils.openFaceFile())
        val upload = FileUtils.uploadFaceFile(json)
        assertEquals("upload.json" to json, upload.name to upload.readText())
        // Before anything is written, the face-bag file reads as an empty string.
        assertEquals("", FileUtils.openFaceBagFile())
        FileUtils.writeFile(ByteArrayInputStream(json.toByteArray()))
        assertEquals(json, FileUtils.openFaceBagFile())
    }
}
