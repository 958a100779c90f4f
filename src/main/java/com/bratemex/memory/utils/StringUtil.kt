package com.bratemex.memory.utils

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

import net.sourceforge.pinyin4j.PinyinHelper

object StringUtil {

    /**
     * 首字母: the upper-case first pinyin letter of a Chinese first character, the upper-case
     * letter itself for a Latin one, "#" for anything else (digits, symbols, empty string).
     */
    fun getPinYinOne(s: String): String {
        if (s.isEmpty()) return "#"
        val pinyin = PinyinHelper.toHanyuPinyinStringArray(s[0])
        val c = (if (pinyin.isNullOrEmpty()) s[0] else pinyin[0][0]).uppercaseChar()
        return if (c in 'A'..'Z') c.toString() else "#"
    }

    /**
     * 图库返回uri对应的文件路径: a file uri gives its path, a content uri the MediaStore DATA column.
     */
    fun getPath(context: Context, uri: Uri): String? {
        if (uri.scheme == "file") return uri.path
        context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use {
            if (it.moveToFirst()) return it.getString(it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
        }
        return null
    }
}
