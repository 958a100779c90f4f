/*
 * Shows a list of Contacts in a RecyclerView. Each row has an avatar, a name, a company and a
 * section header, and the last row also shows a total count. Rows can be ticked in a selection
 * mode. Two arrays, checkArray (plain booleans handed to the callback) and checkFlag (three
 * states, including rows locked as ticked), are sized in setData and kept index-aligned with data,
 * so setData and setCallback must run before binding or any check method. While boxes are shown,
 * row clicks toggle ticks and report the whole array through checkBoxClick; otherwise clicks and
 * long presses go to itemClick and longItemClick.
 */
package com.bratemex.memory.ui.contact

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bratemex.memory.R
import com.bratemex.memory.dao.Contacts
import de.hdodenhof.circleimageview.CircleImageView

class MyContactsAdapter: RecyclerView.Adapter<MyContactsAdapter.ViewHolder>() {
    private lateinit var context: Context
    /**
     * Stays null until setData, and getItemCount reports 0 rows until then.
     */
    private var data:MutableList<Contacts>?=null
    private lateinit var contactsCallBack:ContactsCallBack
    /**
     * setItemCheckById changes only checkFlag, so a locked row is drawn ticked while its entry
     * here keeps whatever value it had.
     */
    private var checkArray: Array<Boolean?>?=null
    private var flag = 2 //游标类型：0时间，1地址，2名字
    private var checkFlag: Array<CheckState?>? =null  //复选框选中
    private var showCb = false //是否显示复选框
    private var state = -1 //被用来选中的状态

    enum class CheckState{
        /**
         * CANT_CHECK rows are drawn ticked and ignore both row clicks and box clicks.
         */
        UNCHECK,CHECK,CANT_CHECK
    }
    interface ContactsCallBack{
        fun itemClick(contacts: Contacts)

        fun checkBoxClick(checkArray:Array<Boolean?>)

        fun longItemClick(contacts: Contacts,position:Int)
    }



    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * The arrays are rebuilt only when the size changes, so a new list of the same size keeps its
     * ticks by index. For example, swapping 5 contacts for 5 others leaves row 2 ticked if it was
     * ticked before. On the first load nothing is reported through the callback.
     */
    fun setData(data:MutableList<Contacts>){

        this.data = data
        if (checkArray?.size != data.size){
            val rebuilt = checkArray != null
            checkArray = Array(data.size){
                false
            }
            checkFlag = Array(data.size){
                CheckState.UNCHECK
            }
            // The old rows' ticks are dropped; the caller must not keep them either.
            if (rebuilt) contactsCallBack.checkBoxClick(checkArray!!)
            notifyDataSetChanged()

        }else{
            notifyDataSetChanged()
        }

    }

    /**
     * Ticks every row whose name equals any entry in names and never unticks a row. Duplicate
     * names in the list tick each matching row. The full array is then reported once.
     */
    fun setItemCheck(names:MutableList<String>){
        for(i in data!!.indices){
            var j=0
            while (j < names.size){
                if (data!![i].name.equals(names[j])){
                    checkFlag!![i]=CheckState.CHECK
                    checkArray!![i] = true
                }
                j++
            }
        }

        contactsCallBack.checkBoxClick(checkArray!!)
        notifyDataSetChanged()
    }

    /**
     * Locks the rows whose feature matches an id. No callback fires, because checkArray is left as
     * it is.
     */
    fun setItemCheckById(ids:MutableList<String>,state:Int){
        this.state = state
        for (i in data!!.indices){
            var j=0
            while (j < ids.size) {
                if (data!![i].feature.equals(ids[j])){
                    checkFlag!![i] = CheckState.CANT_CHECK
                }
                j++
            }
        }

        notifyDataSetChanged()
    }

    fun isShowCb(showCb:Boolean){
        this.showCb = showCb
        notifyDataSetChanged()
    }

    /**
     * Overwrites every flag, including CANT_CHECK ones, so locked rows become ordinary checkable
     * rows again.
     */
    fun setAllCheck(isAll:Boolean){
        for (i in checkArray!!.indices){

            checkFlag!![i] = if (isAll) CheckState.CHECK else CheckState.UNCHECK
            checkArray!![i] = isAll
        }
        contactsCallBack.checkBoxClick(checkArray!!)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyContactsAdapter.ViewHolder {
        // The context is captured here because onBindViewHolder needs it for Glide.
        context = parent.context
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_contacts_rv,parent,false))
    }

    override fun getItemCount(): Int {
        return data?.size?:0
    }

    override fun onBindViewHolder(holder: MyContactsAdapter.ViewHolder, position: Int) {
        val bean = data!![position]
        val option = RequestOptions()
                .fallback(R.mipmap.setting_head_img)
        Glide.with(context)
                .load(bean.imageUrl)
                .apply(option)
                .into(holder.itemView.findViewById<CircleImageView>(R.id.headerImg))

        // Views are recycled, so the box state has to be set on every bind, not only when it
        // changes.
        when(checkFlag!![position]){
            CheckState.UNCHECK  -> {
                holder.itemView.findViewById<CheckBox>(R.id.selectCb).isChecked = false
            }
            CheckState.CHECK -> {
                holder.itemView.findViewById<CheckBox>(R.id.selectCb).isChecked = true
            }
            CheckState.CANT_CHECK ->{
                holder.itemView.findViewById<CheckBox>(R.id.selectCb).isChecked = true
            }
        }

        if (showCb){
            holder.itemView.findViewById<CheckBox>(R.id.selectCb).visibility = View.VISIBLE
            // The view's box is toggled first, and the arrays then copy its new state, so view and
            // arrays stay in step.
            holder.itemView.setOnClickListener {
                if (checkFlag!![position] != CheckState.CANT_CHECK){
                    holder.itemView.findViewById<CheckBox>(R.id.selectCb).isChecked = !holder.itemView.findViewById<CheckBox>(R.id.selectCb).isChecked
                    checkArray!![position] = holder.itemView.findViewById<CheckBox>(R.id.selectCb).isChecked
                    checkFlag!![position] = if (checkArray!![position]!!) CheckState.CHECK else CheckState.UNCHECK
                    contactsCallBack.checkBoxClick(checkArray!!)
                }

            }
            // A long press set while the boxes were hidden must not delete in selection mode.
            holder.itemView.setOnLongClickListener(null)
        }else{//当没有控制显示复选框时点击事件
            holder.itemView.findViewById<CheckBox>(R.id.selectCb).visibility = View.GONE
            holder.itemView.setOnClickListener {
                contactsCallBack.itemClick(bean)
            }

            holder.itemView.setOnLongClickListener{
                contactsCallBack.longItemClick(bean,position)
                true
            }
        }

        // By the time this listener runs, the box has already toggled itself, so the code only
        // copies its state. A locked row is forced back to ticked instead.
        holder.itemView.findViewById<CheckBox>(R.id.selectCb).setOnClickListener {
            //复选框性质判断
            if (checkFlag!![position]!=CheckState.CANT_CHECK) {
                checkArray!![position] = holder.itemView.findViewById<CheckBox>(R.id.selectCb).isChecked
                checkFlag!![position] = if (checkArray!![position]!!) CheckState.CHECK else CheckState.UNCHECK
                contactsCallBack.checkBoxClick(checkArray!!)
            } else {
                // A locked row stays ticked.
                holder.itemView.findViewById<CheckBox>(R.id.selectCb).isChecked = true
            }
        }
        //游标关键字
        setTopTv(bean, holder, position)

        holder.itemView.findViewById<TextView>(R.id.name).text = bean.name
        holder.itemView.findViewById<TextView>(R.id.company).text = bean.company

        // Only the last row shows the total. For example, with 12 contacts, row 11 shows "12
        // 位联系人".
        if (position == data!!.size-1){
            holder.itemView.findViewById<TextView>(R.id.contactNum).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.contactNum).text = "${data!!.size} 位联系人"
        }else{
            holder.itemView.findViewById<TextView>(R.id.contactNum).visibility = View.GONE
        }


    }

    fun setCallback(contactsCallBack:ContactsCallBack){
        this.contactsCallBack = contactsCallBack
    }

    /**
     * Shows the header text only on row 0 and on each row whose key differs from the previous
     * row's key, so a group header appears once per run of equal keys. For example, spellings A,
     * A, B put headers on rows 0 and 2.
     */
    private fun setTopTv(bean: Contacts,holder: ViewHolder,position: Int){
        val showLetter: String?
        when(flag){
            0 ->{
                showLetter = bean.time
            }
            1 ->{
                showLetter =bean.address
            }
            2 ->{
                showLetter = bean.spell
            }
            else ->{
                showLetter = bean.time
            }
        }
        holder.itemView.findViewById<TextView>(R.id.topTv).text = showLetter
        if( position == 0){
            holder.itemView.findViewById<TextView>(R.id.topTv).visibility = View.VISIBLE
        }else {
            // The key is read from the row above, using the same key kind that flag selected for
            // this row.
            val oldLetter: String = when (flag) {
                0 -> {
                    data!![position-1].time
                }
                1 -> {
                    data!![position-1].address
                }
                2 -> {
                    data!![position-1].spell
                }
                else -> ""
            }!!

            // Kotlin == compares the string contents, so two equal keys hide the header even when
            // they are separate objects.
            if (showLetter == oldLetter) {
                holder.itemView.findViewById<TextView>(R.id.topTv).visibility = View.GONE
            } else {
                holder.itemView.findViewById<TextView>(R.id.topTv).visibility = View.VISIBLE
            }
        }
    }

}
