/*
 * Shows confirmation and message dialogs on a given Context. The two confirmation dialogs share
 * the dialog_delete layout and differ only in the confirm button's label. Both report a confirm
 * tap through OnDeleteCallback, while the message dialog uses the built-in AlertDialog message and
 * button.
 */
package com.bratemex.memory.utils

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.bratemex.memory.R

object DialogUtils {

    /**
     * 删除对话框
     */
    fun showDeleteDialog(context: Context, content: String, callback: OnDeleteCallback) {
        // Inflated without a parent, since the dialog takes the view through setView.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_delete, null, false)
        val dialog = AlertDialog.Builder(context)
            .apply {
                setView(view)
            }.create()
        val cancelTv = view.findViewById<TextView>(R.id.cancelTv)
        val contentTv = view.findViewById<TextView>(R.id.contentTv)
        val deleteTv = view.findViewById<TextView>(R.id.deleteTv)

        contentTv.text = content
        cancelTv.setOnClickListener {
            dialog.dismiss()
        }
        // The callback runs before dismiss, so it runs while the dialog is still showing; the
        // cancel button only dismisses and never calls it.
        deleteTv.setOnClickListener {
            callback.delete()
            dialog.dismiss()
        }

        dialog.show()
    }


    /**
     * 确认选择对话框
     */
    fun showSelectDialog(context: Context, content: String, callback: OnDeleteCallback) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_delete, null, false)
        val dialog = AlertDialog.Builder(context)
            .apply {
                setView(view)
            }.create()
        val cancelTv = view.findViewById<TextView>(R.id.cancelTv)
        val contentTv = view.findViewById<TextView>(R.id.contentTv)
        val deleteTv = view.findViewById<TextView>(R.id.deleteTv)

        // deleteTv is reused as the save button, so confirming still calls callback.delete().
        deleteTv.text = "确认保存"
        contentTv.text = content
        cancelTv.setOnClickListener {
            dialog.dismiss()
        }
        deleteTv.setOnClickListener {
            callback.delete()
            dialog.dismiss()
        }

        dialog.show()
    }


    /**
     * 提示文本对话框
     */
    fun showTextDialog(context: Context, content: String) {
        AlertDialog.Builder(context)
            .apply {
                setMessage(content)
                // This negative button is the only button, and it just closes the dialog.
                setNegativeButton("返回") { di, _ ->
                    di?.dismiss()
                }
            }.create().show()
    }

    /**
     * One method serves both confirmation dialogs, so delete() means whatever action the caller
     * asked the user to confirm.
     */
    interface OnDeleteCallback {
        fun delete()
    }
}
