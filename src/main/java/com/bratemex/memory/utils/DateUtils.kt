/*
 * Converts between epoch milliseconds and local date-time text, using the default time zone.
 */
package com.bratemex.memory.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Description 日期转时间戳
 */
object DateUtils {

    /**
     * Parses yyyy-MM-dd HH:mm:ss text to epoch milliseconds. On a ParseException it logs the error
     * and returns the current time, taken on entry, instead.
     */
    fun timeToStamp(time: String): Long {
        val date = Date() //先获取当前系统时间
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        try {
            //此处将time的系统时间换成转换日期的时间
            return sdf.parse(time).time
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return date.time

    }

    fun getNowDate(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val date = Date(System.currentTimeMillis())
        return sdf.format(date)
    }

    /**
     * Returns epoch milliseconds as decimal text.
     */
    fun getNowDateMillis(): String {
        return System.currentTimeMillis().toString()
    }

    // 格式: yyyy-MM-dd HH:mm
    fun getTime(date: Date): String {
        val df = SimpleDateFormat("yyyy-MM-dd HH:mm")
        return df.format(date)
    }
}
