/*
 * Keeps face data in app-private directories from getDir: bitmaps as JPEG files under face, JSON
 * text in addFace/add and uploadFace/upload.json, and a faceBag file under face that is written
 * from a stream and read back as text. Each write to a fixed name replaces the earlier content,
 * since FileOutputStream opens without append. Reads pull the whole file into memory in 1024-byte
 * chunks.
 */
package com.bratemex.memory.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import com.bratemex.memory.App

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

import kotlin.jvm.JvmStatic

object FileUtils {
    @JvmStatic
    fun saveBitmap(bmp: Bitmap) : Uri{
        var file : File? = null
        try {
            val current = System.currentTimeMillis()
            val dir = App.appContext.getDir("face", Context.MODE_PRIVATE)
            // createTempFile adds a random part to the millisecond timestamp and never takes an
            // existing name, so saves in the same millisecond still get a file each.
            file = File.createTempFile("cgxy$current", "", dir)
            val stream = FileOutputStream(file)
            // Quality 100 is the highest JPEG setting.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            stream.flush()
            stream.close()
        } catch (e : IOException) {
            e.printStackTrace()
        }
        // Returns a file: Uri for the saved JPEG.
        return Uri.fromFile(file)
    }


    /**
     * Writes the text that openFaceFile reads back; toByteArray encodes it as UTF-8.
     */
    fun saveFaceFile(json : String){
        val dir = App.appContext.getDir("addFace", Context.MODE_PRIVATE)
        val file = File(dir, "add")
        val stream = FileOutputStream(file)
        stream.write(json.toByteArray())
        stream.close()
    }


    @Throws(IOException::class)
    fun uploadFaceFile(json : String) : File{
        val dir = App.appContext.getDir("uploadFace", Context.MODE_PRIVATE)
        val file = File(dir, "upload.json")
        val stream = FileOutputStream(file)
        stream.write(json.toByteArray())
        stream.close()
        return file
    }

    /**
     * Unlike openFaceBagFile, this has no existence check, so a missing add file makes
     * FileInputStream throw.
     */
    fun openFaceFile() : String{
        val dir = App.appContext.getDir("addFace", Context.MODE_PRIVATE)
        val file = File(dir, "add")
        val byte = ByteArray(1024)
        var len = 0
        val stream = FileInputStream(file)
        val out = ByteArrayOutputStream()
        // read returns the number of bytes filled, or -1 at the end, and only len bytes are
        // copied: a 2500-byte file arrives as 1024, 1024 and 452.
        while ((stream.read(byte).also { len = it }) != -1){
            out.write(byte, 0, len)
        }
        out.close()
        stream.close()

        // toString decodes the bytes with the platform default charset.
        return out.toString()
    }

    @Throws(IOException::class)
    fun openFaceBagFile() : String{
        val dir = App.appContext.getDir("face", Context.MODE_PRIVATE)
        val file = File(dir, "faceBag")
        // A missing faceBag gives an empty string instead of an exception.
        if (!file.exists()){
            return ""
        }
        val byte = ByteArray(1024)
        var len = 0
        val stream = FileInputStream(file)
        val out = ByteArrayOutputStream()
        while ((stream.read(byte).also { len = it }) != -1){
            out.write(byte, 0, len)
        }
        out.close()
        stream.close()

        return out.toString()
    }

    @Throws(IOException::class)
    fun writeFile(inputStream: InputStream){
        val dir = App.appContext.getDir("face", Context.MODE_PRIVATE)
        // Replaces the faceBag file that openFaceBagFile reads, and closes the caller's stream,
        // also when the copy fails.
        val file = File(dir, "faceBag")
        var len = 0
        val byte = ByteArray(1024)
        // Opening the stream already empties any old faceBag before the first byte is read.
        val stream = FileOutputStream(file)
        try {
            while ((inputStream.read(byte).also { len = it }) != -1){
                stream.write(byte, 0, len)
                stream.flush()
            }
        } catch (e: IOException) {
            // A cut-off faceBag is removed, so openFaceBagFile gives "" rather than part of it.
            file.delete()
            throw e
        } finally {
            stream.close()
            inputStream.close()
        }
    }
}
