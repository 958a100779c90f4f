/*
 * Shows a short toast through the app context, so callers need no Activity.
 */
package com.bratemex.memory.utils

import android.widget.Toast

import com.bratemex.memory.App

object ToastUtils {
    fun showMsg(msg: String) {
        Toast.makeText(App.appContext, msg, Toast.LENGTH_SHORT).show()
    }
}
