/*
 * Application subclass that hands out shared objects through its companion: onCreate sets the
 * context and the Gson instance and initializes LitePal, while the face database is only built on
 * first access.
 */
package com.bratemex.memory

import android.app.Application
import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.bratemex.memory.bean.FaceDB2
import org.litepal.LitePal

class App:Application() {
    companion object{
        @JvmStatic
        val mFaceDB: FaceDB2 by lazy { FaceDB2()  }//获取人脸数据库实例

        lateinit var appContext:Context
            private set
        lateinit var gson: Gson//获取Gson转换实例
            private set

        /**
         * It has no default, so reading it before something assigns it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var ImageUri:Uri//获取图片uri
    }

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        gson = Gson()
        LitePal.initialize(this)
    }
}
