/*
 * Shows a row of face images with one entry highlighted as selected, and reports selection changes
 * and emptiness through ClickCallback. setData takes the caller's list, builds a parallel
 * checkArray flag array and selects the first face. Tapping an image moves the flag there and
 * reports that face. Tapping the close icon removes the face and reports either the face now
 * selected or onDelete. setCallback must run before any tap, since callback is lateinit.
 */
package com.bratemex.memory.ui.addPerson

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bratemex.memory.R
import com.bratemex.memory.bean.FaceBean
import kotlinx.android.synthetic.main.item_top_add_person.view.*

class AddPersonTopAdapter :
    RecyclerView.Adapter<AddPersonTopAdapter.ViewHolder>() {
    // Holds the caller's own list object, so removals here also change that list.
    private var data: ArrayList<FaceBean>? = null
    private lateinit var context: Context
    // One flag per item in data, at the same index; true marks the item drawn with a blue border
    // and a close icon.
    private lateinit var checkArray: Array<Boolean>
    private lateinit var callback: ClickCallback
    fun setData(data: List<FaceBean>) {
        // The cast throws a ClassCastException unless the passed list really is an ArrayList.
        this.data = data as ArrayList<FaceBean>
        // For three faces this gives [true, false, false].
        checkArray = Array(data.size) { false }
        if (checkArray.isNotEmpty()) {
            checkArray[0] = true
        }
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        /**
         * Bind reuses this context for Glide and colour lookups.
         */
        context = parent.context
        return ViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.item_top_add_person,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return data?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val faceBean = data!![position]
        Glide.with(context).load(faceBean.uri).into(holder.itemView.headListImg)
        if (checkArray[position]) {
            holder.itemView.headListImg.borderColor = context.resources.getColor(R.color.blue)
            holder.itemView.closeImg.visibility = View.VISIBLE
        } else {
            holder.itemView.headListImg.borderColor = context.resources.getColor(R.color.gray)
            holder.itemView.closeImg.visibility = View.GONE
        }
        holder.itemView.headListImg.setOnClickListener {
            // Clearing every flag first keeps at most one item selected.
            for (i in checkArray.indices) {
                checkArray[i] = false
            }
            checkArray[position] = true
            callback.onImgClick(faceBean)
            notifyDataSetChanged()
        }
        holder.itemView.closeImg.setOnClickListener {
            this.data!!.removeAt(position)
            notifyItemRemoved(position)
            notifyItemRangeChanged(position, itemCount)
            if (this.data!!.isEmpty()) {
                callback.onDelete()
            } else {
                // The flag array is rebuilt at the new size, so the old selection is dropped.
                checkArray = Array(this.data!!.size) { false }
                Log.i("position",position.toString())
                Log.i("position---data",this.data!!.size.toString())
                // Select the previous item when the last one was removed, otherwise the one that took its place
                if (position==this.data!!.size){
                    // For example, removing index 2 of three faces leaves size 2, so index 1 is
                    // selected.
                    checkArray[position-1] = true
                    callback.onImgClick(this.data!![position-1])
                }else{
                    checkArray[position] = true
                    callback.onImgClick(this.data!![position])
                }

                notifyDataSetChanged()
            }
        }
    }

    fun setCallback(callback: ClickCallback) {
        this.callback = callback
    }

    interface ClickCallback {
        fun onDelete()
        fun onImgClick(faceBean: FaceBean)
    }
}
