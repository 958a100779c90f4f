/*
 * Shows FaceBean contacts in a RecyclerView with one row per bean showing its name, plus a label
 * header shown only on the first row of each run of equal labels. setData replaces the whole list
 * and redraws every row. A tap on a row passes its bean to Callback.selClick, so setCallback must
 * be called before rows can be tapped.
 */
package com.bratemex.memory.ui.phoneContact

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bratemex.memory.R
import com.bratemex.memory.bean.FaceBean

class ContactAdapter : RecyclerView.Adapter<ContactAdapter.ViewHolder>() {
    private var data: List<FaceBean>? = null
    private var callback: Callback? = null

    fun setData(data: List<FaceBean>) {
        this.data = data
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_contact_activity_rv, viewGroup, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, i: Int) {
        val bean = data!![i]
        holder.itemView.findViewById<TextView>(R.id.name).text = bean.name
        holder.itemView.findViewById<ConstraintLayout>(R.id.itemLayout).setOnClickListener {
            callback!!.selClick(bean)
        }
        val headWord = holder.itemView.findViewById<TextView>(R.id.headWord)
        headWord.text = bean.label
        // The header is shown on row 0 and wherever the label differs from the previous row's
        // label. For example, labels A, A, B show headers on rows 0 and 2.
        if (i == 0) {
            headWord.visibility = View.VISIBLE
        } else {
            val label = data!![i - 1].label!!
            if (bean.label == label) {
                headWord.visibility = View.GONE
            } else {
                headWord.visibility = View.VISIBLE
            }
        }
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    override fun getItemCount(): Int {
        // The list is empty until setData is first called.
        return if (data == null) 0 else data!!.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface Callback {
        fun selClick(faceBean: FaceBean)
    }

}
