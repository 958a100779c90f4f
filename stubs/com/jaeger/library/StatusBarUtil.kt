// Stand-in for StatusBarUtil (com.jaeger.library), which no reachable registry serves: sets the
// window's status-bar colour and its light (dark icons) or dark (light icons) mode.
package com.jaeger.library

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowManager

object StatusBarUtil {
    @JvmStatic
    fun setColor(activity: Activity, color: Int) {
        activity.window.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = color
        }
    }

    @JvmStatic
    fun setLightMode(activity: Activity) = setLight(activity, true)

    @JvmStatic
    fun setDarkMode(activity: Activity) = setLight(activity, false)

    // The light status-bar flag exists from Android 6.0 (API 23); before that the icons stay light.
    private fun setLight(activity: Activity, light: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val decor = activity.window.decorView
        val flags = decor.systemUiVisibility
        decor.systemUiVisibility = if (light) flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        else flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }
}
