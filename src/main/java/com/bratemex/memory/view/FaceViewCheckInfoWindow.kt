/*
 * Builds a full-width, focusable popup for one matched face, showing its head image, its name, and
 * its company and duty. Tapping the info area hands the FaceBean back through OnCheckClick, so the
 * caller decides what opens next. showWindow places it at the bottom of the anchor's window.
 */
package com.bratemex.memory.view

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bratemex.memory.R
import com.bratemex.memory.bean.FaceBean

/**
 * 点击人脸后弹出的联系人信息浮窗: head image, name and company/duty. Tapping the info calls
 * onCheckClick; touching outside closes the window.
 */
class FaceViewCheckInfoWindow(activity: Activity, faceBean: FaceBean, onCheckClick: OnCheckClick) :
    PopupWindow(
        LayoutInflater.from(activity).inflate(R.layout.view_face_check_info, null),
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true
    ) {

    init {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        isOutsideTouchable = true
        Glide.with(activity).load(faceBean.uri).into(contentView.findViewById<ImageView>(R.id.checkHead))
        contentView.findViewById<TextView>(R.id.checkName).text = faceBean.name
        // Null and empty parts are dropped before joining, so a bean with only a duty shows just
        // the duty, with no stray spaces.
        contentView.findViewById<TextView>(R.id.checkCompany).text =
            listOf(faceBean.company, faceBean.duty).filter { !it.isNullOrEmpty() }.joinToString("  ")
        // The whole info area is the tap target.
        contentView.findViewById<View>(R.id.checkInfo).setOnClickListener {
            onCheckClick.onCheck(faceBean)
        }
    }

    //在anchorView底部显示浮窗
    fun showWindow(anchorView: View) {
        showAtLocation(anchorView, Gravity.BOTTOM, 0, 0)
    }

    interface OnCheckClick {
        fun onCheck(faceBean: FaceBean)
    }
}
