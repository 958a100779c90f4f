/*
 * Drives a RecyclerView form for editing one FaceBean. Row 0 is a header with photo, name, company
 * and duty, then one row per phone number, one per email address, and a last row with the remark
 * and a save button. setData splits the bean's comma-separated tel and mail into the phones and
 * emails lists, and every row index is worked out from their sizes. Edits reach the bean only when
 * a field loses focus, so each button first clears focus and pulls it onto itself before acting,
 * and each write then calls onInput. When the bean has a faceBagCode, every field is disabled and
 * the edit buttons do nothing.
 */
package com.bratemex.memory.ui.addPerson

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bratemex.memory.R
import com.bratemex.memory.bean.FaceBean
import com.bratemex.memory.utils.FileUtils

import kotlinx.android.synthetic.main.item_foot_add_person.view.*
import kotlinx.android.synthetic.main.item_head_add_person.view.*
import kotlinx.android.synthetic.main.item_phone_add_person.view.*

class AddPersonBottomAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private lateinit var context: Context
    // View type ids returned by getItemViewType; they must stay distinct so that
    // onCreateViewHolder's when picks the matching layout.
    private var headType = 0
    private val bodyType = 1
    private val footType = 2
    // Holders from the latest binds, used by the focus helpers; bodyHolder is whichever phone or
    // email row was bound last, and headHolder and bodyHolder must be bound before clearFocus or
    // addGetFocus runs, since they are lateinit.
    private lateinit var headHolder : HeadViewHolder
    private lateinit var bodyHolder : BodyViewHolder
    private var footHolder: FootViewHolder? = null
    private var faceBean: FaceBean?= null
    // Working copies with one entry per body row, blank strings included for unfilled rows;
    // setFaceBeanPhone joins them back into the bean.
    private var phones = mutableListOf<String>()
    private var emails = mutableListOf<String>()
    // Must be set through setBottomAdapterCallback before any field loses focus or any button is
    // tapped.
    private lateinit var callback: BottomAdapterCallback

    fun setData(faceBean: FaceBean){
        this.faceBean = faceBean
        phones.clear()
        emails.clear()

        // A blank field still yields one empty entry so one input row always shows. Example: tel
        // "111,222" and an empty mail give phones ["111","222"] and emails [""], so getItemCount
        // is 5: head at 0, phones at 1 and 2, email at 3, footer at 4.
        if (TextUtils.isEmpty(faceBean.tel)){
            phones.add("")
        }else{
            phones = faceBean.tel!!.split(",").toMutableList()
        }
        if (TextUtils.isEmpty(faceBean.mail)){
            emails.add("")
        }else{
            emails = faceBean.mail!!.split(",").toMutableList()
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Kept for Glide and the content resolver used in onBindViewHolder.
        context = parent.context
        val inflater = LayoutInflater.from(context)
        var holder: RecyclerView.ViewHolder
        when(viewType){
            headType -> {
                val view = inflater.inflate(R.layout.item_head_add_person, parent, false)
                holder = HeadViewHolder(view)
            }
            footType -> {
                val view = inflater.inflate(R.layout.item_foot_add_person, parent, false)
                holder = FootViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.item_phone_add_person, parent, false)
                holder = BodyViewHolder(view)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeadViewHolder){
            headHolder = holder
            Glide.with(context)
                .load(faceBean!!.uri)
                .into(holder.itemView.selHead)
            holder.itemView.inputName.setText(faceBean!!.name)
            holder.itemView.inputCompany.setText(faceBean!!.company)
            holder.itemView.inputDuty.setText(faceBean!!.duty)
            // Header fields stay editable only while the bean has no faceBagCode.
            if (TextUtils.isEmpty(faceBean!!.faceBagCode)){
                holder.itemView.inputName.isEnabled = true
                holder.itemView.inputCompany.isEnabled = true
                holder.itemView.inputDuty.isEnabled = true
            }else{
                holder.itemView.inputName.isEnabled = false
                holder.itemView.inputCompany.isEnabled = false
                holder.itemView.inputDuty.isEnabled = false
            }
            // Commits any pending edit by moving focus onto this button, then hands the bean to
            // the callback.
            holder.itemView.phoneContact.setOnClickListener {
                if (!isFaceBag()){
                    clearFocus()
                    headGetFocus()
                    callback.selFromContacts(faceBean!!)
                }
            }
            // Decodes the image at the bean's uri, rotates it by 90 degrees, shows it and replaces
            // the uri with the stored result, so a second tap rotates the already rotated image.
            holder.itemView.rotate.setOnClickListener {
                if (!isFaceBag()){
                    val resolver = context.contentResolver
                    val uri = Uri.parse(faceBean!!.uri!!)
                    val bitmap = MediaStore.Images.Media.getBitmap(resolver, uri)
                    val matrix = Matrix()
                    matrix.postRotate(90f)
                    val headBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
                    Glide.with(context).load(headBitmap).into(holder.itemView.selHead)
                    faceBean!!.uri = FileUtils.saveBitmap(headBitmap).toString()
                }
            }
            initEdit(holder)
        }else if(holder is BodyViewHolder){
            bodyHolder = holder
            // Positions 1 to phones.size are phone rows indexed by position - 1; later positions
            // are emails indexed by position - phones.size - 1, so with two phones position 3
            // reads emails[0].
            if (position <= phones.size){
                holder.itemView.bodyTv.text = "联系电话"
                holder.itemView.inputBody.inputType = InputType.TYPE_CLASS_NUMBER
                holder.itemView.inputBody.setText(phones[position -1])
            }else{
                holder.itemView.bodyTv.text = "邮箱"
                holder.itemView.inputBody.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                holder.itemView.inputBody.setText(emails[position - phones.size - 1])
            }
            holder.itemView.inputBody.isEnabled = TextUtils.isEmpty(faceBean!!.faceBagCode)
            // Only the first phone row and the first email row show the label and the add button;
            // every other row shows a remove button instead.
            if (position == 1 || position == (phones.size + 1)){
                holder.itemView.bodyTv.visibility = View.VISIBLE
                holder.itemView.add_view.setImageResource(R.mipmap.add_phone_icon)
                holder.itemView.add_view.setOnClickListener {
                    if (!isFaceBag()){
                        when(position){
                            1 -> {
                                clearFocus()
                                addGetFocus()
                                setFaceBeanPhone(true)
                                phones.add("")
                                // The new blank phone lands at position phones.size, the last
                                // phone row; rebinding every row lets each listener capture its
                                // shifted position, since the lambdas keep the position they were
                                // bound with.
                                notifyItemInserted(phones.size)
                                notifyItemRangeChanged(0, itemCount)
                            }
                            (phones.size + 1) -> {
                                clearFocus()
                                addGetFocus()
                                setFaceBeanPhone(false)
                                emails.add("")
                                // The new blank email lands at phones.size + emails.size, just
                                // above the footer.
                                notifyItemInserted(phones.size + emails.size)
                                notifyItemRangeChanged(0, itemCount)
                            }
                        }
                    }
                }
                // The first phone row writes phones[0] and the first email row writes emails[0]
                // when they lose focus.
                holder.itemView.inputBody.setOnFocusChangeListener { _, focus ->
                    if (!focus){
                        if (position == 1){
                            phones[0] = holder.itemView.inputBody.text.toString().trim()
                            setFaceBeanPhone(true)
                        }else{
                            emails[0] = holder.itemView.inputBody.text.toString().trim()
                            setFaceBeanPhone(false)
                        }
                    }
                }
            }else {
                holder.itemView.bodyTv.visibility = View.GONE
                holder.itemView.add_view.setImageResource(R.mipmap.cut_icon)
                holder.itemView.add_view.setOnClickListener {
                    if (!isFaceBag()){
                        // Moving focus first commits the field being typed in before the rows shift.
                        clearFocus()
                        addGetFocus()
                        // Maps the row back to its list index the same way as the binding above.
                        if (position <= phones.size){
                            phones.removeAt(position -1)
                            notifyItemRemoved(position)
                            notifyItemRangeChanged(0, itemCount)
                            setFaceBeanPhone(true)
                        }else{
                            emails.removeAt(position - phones.size -1)
                            notifyItemRemoved(position)
                            notifyItemRangeChanged(0, itemCount)
                            setFaceBeanPhone(false)
                        }
                    }
                }
                holder.itemView.inputBody.setOnFocusChangeListener { _, focus ->
                    if (!focus){
                        if (position <= phones.size){
                            phones[position - 1] = holder.itemView.inputBody.text.toString().trim()
                            setFaceBeanPhone(true)
                        }else if(position > phones.size && position <= (phones.size + emails.size)){
                            emails[position - phones.size -1] = holder.itemView.inputBody.text.toString().trim()
                            setFaceBeanPhone(false)
                        }
                    }
                }
            }
        }else if(holder is FootViewHolder){
            footHolder = holder
            // The remark is editable only without a faceBagCode.
            holder.itemView.inputRemark.isEnabled = TextUtils.isEmpty(faceBean!!.faceBagCode)
            holder.itemView.inputRemark.setText(faceBean!!.remark)
            initEdit(holder)
            // Save is not blocked by isFaceBag; it commits the focused field through the focus
            // helpers and then calls onSave.
            holder.itemView.save.setOnClickListener {
                clearFocus()
                saveGetFocus()
                callback.onSave()
            }
        }
    }

    private fun isFaceBag():Boolean{
        return !TextUtils.isEmpty(faceBean!!.faceBagCode)
    }

    // Blurring each field fires its focus listener, which writes its text into the bean; of the
    // body rows only the last bound one is cleared directly.
    fun clearFocus(){
        headHolder.itemView.inputName.clearFocus()
        headHolder.itemView.inputCompany.clearFocus()
        headHolder.itemView.inputDuty.clearFocus()
        bodyHolder.itemView.inputBody.clearFocus()
        footHolder?.itemView?.inputRemark?.clearFocus()
    }

    // Making the button focusable in touch mode lets it take focus, which blurs whatever field
    // held it; footHolder must already be bound here.
    fun saveGetFocus(){
        footHolder!!.itemView.save.isFocusable = true
        footHolder!!.itemView.save.isFocusableInTouchMode = true
        footHolder!!.itemView.save.requestFocusFromTouch()
    }

    fun headGetFocus(){
        headHolder.itemView.phoneContact.isFocusable = true
        headHolder.itemView.phoneContact.isFocusableInTouchMode = true
        headHolder.itemView.phoneContact.requestFocusFromTouch()
    }

    private fun addGetFocus(){
        bodyHolder.itemView.add_view.isFocusable = true
        bodyHolder.itemView.add_view.isFocusableInTouchMode = true
        bodyHolder.itemView.add_view.requestFocusFromTouch()
    }

    fun setBottomAdapterCallback(callback: BottomAdapterCallback){
        this.callback = callback
    }

    // Joins the non-empty entries with commas and drops the trailing comma. Example: phones
    // ["123","","456"] builds "123,456," and stores "123,456"; all blank entries store "".
    private fun setFaceBeanPhone(isPhone: Boolean){
        if (isPhone){
            val buffer = StringBuffer()
            for (phone in phones){
                if (phone.isNotEmpty()){
                    buffer.append(phone)
                    buffer.append(",")
                }else{
                    // Appending an empty string adds nothing, so blank entries leave no empty slot
                    // between commas.
                    buffer.append("")
                }
            }
            if (buffer.isNotEmpty()) {
                faceBean!!.tel = buffer.toString().substring(0, buffer.length - 1)
            }else{
                faceBean!!.tel = ""
            }
        }else{
            val buffer = StringBuffer()
            for (email in emails){
                if (email.isNotEmpty()){
                    buffer.append(email)
                    buffer.append(",")
                }else{
                    buffer.append("")
                }
            }
            if (buffer.isNotEmpty()) {
                faceBean!!.mail = buffer.toString().substring(0, buffer.length - 1)
            }else{
                faceBean!!.mail = ""
            }
        }
        // Runs after either list is joined, so the callback sees every committed phone or email
        // change.
        callback.onInput()
    }

    // Wires the header fields and the remark to copy their text into the bean when they lose
    // focus.
    private fun initEdit(holder: RecyclerView.ViewHolder){
        when(holder){
            is HeadViewHolder -> {
                holder.itemView.inputName.setOnFocusChangeListener { _, focus ->
                    if (!focus){
                        setFaceBean(holder, "name")
                    }
                }
                holder.itemView.inputCompany.setOnFocusChangeListener { _, focus ->
                    if (!focus){
                        setFaceBean(holder, "company")
                    }
                }
                holder.itemView.inputDuty.setOnFocusChangeListener { _, focus ->
                    if (!focus){
                        setFaceBean(holder, "duty")
                    }
                }
            }
            is FootViewHolder -> {
                holder.itemView.inputRemark.setOnFocusChangeListener { _, focus ->
                    if (!focus){
                        setFaceBean(holder, "remark")
                    }
                }
            }
        }
    }

    // The field key picks which bean property gets the trimmed text; a key that matches no branch
    // changes nothing, though onInput still fires.
    private fun setFaceBean(holder: RecyclerView.ViewHolder, field: String){
        when(holder){
            is HeadViewHolder -> {
                when(field){
                    "name" -> {
                        faceBean!!.name = holder.itemView.inputName.text.toString().trim()
                    }
                    "company" -> {
                        faceBean!!.company = holder.itemView.inputCompany.text.toString().trim()
                    }
                    "duty" -> {
                        faceBean!!.duty = holder.itemView.inputDuty.text.toString().trim()
                    }
                }
            }
            is FootViewHolder -> {
                when(field){
                    "remark" -> {
                        faceBean!!.remark = holder.itemView.inputRemark.text.toString().trim()
                    }
                }
            }
        }
        callback.onInput()
    }

    override fun getItemViewType(position: Int): Int {
        return when(position){
            0 -> headType
            // The footer sits right after the last email row, at phones.size + emails.size + 1.
            phones.size + emails.size + 1 -> footType
            else -> bodyType
        }
    }

    override fun getItemCount(): Int {
        // No rows exist until setData supplies a bean, which keeps the faceBean!! reads in
        // onBindViewHolder from running early.
        return if (faceBean == null) 0 else phones.size + emails.size + 2
    }

    class HeadViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

    class BodyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

    class FootViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

    // selFromContacts fires on the contacts tap, onSave on the save tap, and onInput after each
    // committed edit.
    interface BottomAdapterCallback{
        fun selFromContacts(faceBean: FaceBean)
        fun onSave()
        fun onInput()
    }
}
