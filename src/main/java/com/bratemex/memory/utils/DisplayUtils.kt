/*
 * Converts between dp, sp and pixels using the app context's display metrics, reports the screen
 * size, dims an activity window and reads the app's version name. Every value is read from
 * App.appContext at call time, so the results follow the current display configuration.
 */
package com.bratemex.memory.utils

import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import android.view.WindowManager

import com.bratemex.memory.App

object DisplayUtils {

    val TAG = "DisplayUtil"

    /**
     * dp 转 像素
     */
    fun dip2px(dpValue: Float): Int {
        val scale = App.appContext.resources.displayMetrics.density
        // Adding 0.5 before toInt rounds to the nearest pixel for non-negative input: 10.3dp at
        // density 2.0 gives 21.1, so 21.
        return (dpValue * scale + 0.5f).toInt()
    }

    /**
     * px 转 dp
     */
    fun px2dip(pxValue: Float): Int {
        val scale = App.appContext.resources.displayMetrics.density
        return (pxValue / scale + 0.5f).toInt()
    }

    /**
     * sp转 像素
     */
    fun sp2px(sp: Float): Float {
        val scale = App.appContext.resources.displayMetrics.scaledDensity
        // There is no rounding here, and the result stays a Float.
        return sp * scale
    }

    @JvmStatic
    val screenWidth: Int
        get() = App.appContext.resources.displayMetrics.widthPixels // 屏幕宽度（像素）

    @JvmStatic
    val screenHeight: Int
        get() = App.appContext.resources.displayMetrics.heightPixels // 屏幕高度（像素）

    /**
     * 设置activity透明
     */
    fun changeWindowAlpha(context: Activity, alpha: Float, view: View?) {
        val window = context.window
        val params = window.attributes
        params.alpha = alpha
        context.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // The params must be assigned back to the window for the new alpha to be applied.
        context.window.attributes = params
        // Only exactly 1.0 hides the overlay view; any other alpha shows it.
        if (alpha == 1.0f) {
            view?.visibility = View.GONE
        } else {
            view?.visibility = View.VISIBLE
        }
    }


    /**
     * 获取版本名
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getVersionName(): String {
        return App.appContext.packageManager.getPackageInfo(App.appContext.packageName, 0).versionName
    }

}
