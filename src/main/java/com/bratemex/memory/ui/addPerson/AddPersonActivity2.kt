/*
 * Lets the user enter contact details for each face read from the face file, then stores them as
 * Contacts rows through LitePal. onCreate parses the JSON into the face list and shows it in a
 * five-column grid. The first face goes into the editing list below, and tapping a face in the
 * grid loads that face instead. onSave checks names, then saveContacts inserts or updates one row
 * per eligible face and closes the screen. A phone-book pick runs through a contacts permission
 * check, PhoneContactActivity and onActivityResult, which copy fields into the face held in
 * selFaceBean.
 */
package com.bratemex.memory.ui.addPerson

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.reflect.TypeToken
import com.jaeger.library.StatusBarUtil
import com.bratemex.memory.App
import com.bratemex.memory.R
import com.bratemex.memory.bean.FaceBean
import com.bratemex.memory.dao.Contacts
import com.bratemex.memory.ui.phoneContact.PhoneContactActivity
import com.bratemex.memory.utils.DateUtils
import com.bratemex.memory.utils.DialogUtils
import com.bratemex.memory.utils.FileUtils
import com.bratemex.memory.utils.StringUtil

import kotlinx.android.synthetic.main.activity_add_person2.*

import org.litepal.LitePal

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class AddPersonActivity2 :
    AppCompatActivity(),
    EasyPermissions.PermissionCallbacks,
    AddPersonTopAdapter.ClickCallback,
    AddPersonBottomAdapter.BottomAdapterCallback {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, AddPersonActivity2::class.java))
        }
    }

    /**
     * Parsed once in onCreate. Both adapters are handed elements of this list, and saveContacts
     * reads these same objects.
     */
    private lateinit var face: ArrayList<FaceBean>
    private val topAdapter: AddPersonTopAdapter by lazy { AddPersonTopAdapter() }
    private val bottomAdapter: AddPersonBottomAdapter by lazy { AddPersonBottomAdapter() }

    /**
     * The face a phone-book pick was started for. It stays null until selFromContacts runs, and
     * onActivityResult writes the picked fields into it.
     */
    private var selFaceBean: FaceBean? = null

    /**
     * SEL_CONTACT is the activity request code for PhoneContactActivity and SEL_CONTACTS_CODE is
     * the permission request code; onActivityResult and onPermissionsGranted dispatch on them.
     */
    private val SEL_CONTACT = 120
    private val SEL_CONTACTS_CODE = 121

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        StatusBarUtil.setLightMode(this)
        setContentView(R.layout.activity_add_person2)
        titleText.text = "添加联系人"

        backImg.setOnClickListener {
            finish()
        }

        face = App.gson.fromJson(
            FileUtils.openFaceFile(),
            object : TypeToken<ArrayList<FaceBean>>() {}.type
        )
        // With one face or none there is nothing to choose between, so the grid is hidden.
        if (face.size <= 1) topRv.visibility = View.GONE
        topRv.layoutManager = GridLayoutManager(this, 5)
        bottomRv.layoutManager = LinearLayoutManager(this)
        topRv.adapter = topAdapter
        bottomRv.adapter = bottomAdapter
        // The editor starts on the first face; an empty list leaves it without rows.
        topAdapter.setData(face);if (face.isNotEmpty()) bottomAdapter.setData(face[0])
        topAdapter.setCallback(this)
        bottomAdapter.setBottomAdapterCallback(this)
    }

    /**
     * Hides the soft keyboard bound to the editor's window and clears editor focus, moving it to
     * the header row, before the tapped face is loaded.
     */
    override fun onImgClick(faceBean: FaceBean) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.isActive) {
            imm.hideSoftInputFromWindow(bottomRv.windowToken, 0)
        }
        bottomAdapter.clearFocus();bottomAdapter.headGetFocus();bottomAdapter.setData(faceBean)
    }

    override fun onDelete() {
        finish()
    }

    override fun onInput() {

    }

    /**
     * Moves focus to the save row before checking names; isAllInput may show a dialog instead of
     * saving right away.
     */
    override fun onSave() {
        bottomAdapter.clearFocus();bottomAdapter.saveGetFocus()
        if (isAllInput()) saveContacts()
    }

    /**
     * Only faces with an empty faceBagCode and a non-empty name are written; the others are
     * skipped. A row whose id matches the face's id is updated, otherwise a new Contacts is
     * created. Every field read with !! must be non-null here, or a NullPointerException is
     * thrown.
     */
    private fun saveContacts() {
        maskGroup.visibility = View.VISIBLE
        (0 until face.size).forEach { i ->
            val faceBean = face[i]
            if (faceBean.faceBagCode.isNullOrEmpty() && !faceBean.name.isNullOrEmpty()) {
                val contact = LitePal.where(
                    "id = ?", faceBean.id.toString()
                ).findFirst(Contacts::class.java)
                val user = contact ?: Contacts()
                user.apply {
                    imageUrl = faceBean.uri!!.toString()
                    name = faceBean.name!!
                    label = faceBean.label!!
                    phone = faceBean.tel!!
                    email = faceBean.mail!!
                    company = faceBean.company!!
                    branch = faceBean.department!!
                    job = faceBean.duty!!
                    address = faceBean.address!!
                    remark = faceBean.remark!!
                }
                // Set only when the row has no feature yet. The value is text, so the loop index
                // is appended to the current-millis text, which gives each face saved in one pass
                // a distinct value.
                if (user.feature.isNullOrEmpty())
                    user.feature = DateUtils.getNowDateMillis() + i
                if (faceBean.face != null) user.face = faceBean.face
                user.time = DateUtils.getNowDate()
                // The name is known to be non-empty from the check above, so taking its first
                // character cannot fail.
                user.spell = StringUtil.getPinYinOne(faceBean.name!!.substring(0, 1))
                // After save() the new row id is in user.id; copying it back means a later save
                // finds this row and updates it.
                if (contact == null) user.save() else user.update(user.id)
                faceBean.id = user.id
                faceBean.endTime = 0
            }
        }
        finish()
    }

    override fun selFromContacts(faceBean: FaceBean) {
        selFaceBean = faceBean

        /**
         * 检测联系人权限: Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS
         */
        if (EasyPermissions.hasPermissions(
                this,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS
            )
        ) {
            PhoneContactActivity.startForResult(this, SEL_CONTACT)
        } else
            EasyPermissions.requestPermissions(
                this, "添加备忘需要您的通讯录权限, 请打开",
                SEL_CONTACTS_CODE,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS
            )
    }

    /**
     * Only a permanent denial leads anywhere, a dialog pointing to system settings; on an ordinary
     * denial the picker is simply not opened.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // 用户勾选永久拒绝时：提示前往系统设置
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this)
                .setTitle("提醒")
                .setRationale("请在系统设置中打开相应权限, 否则应用无法正常工作")
                .build()
                .show()
        }
    }

    /**
     * Reached through EasyPermissions once both contacts permissions are granted; the picker
     * starts the same way as in selFromContacts.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        when (requestCode) {
            SEL_CONTACTS_CODE -> PhoneContactActivity.startForResult(
                this, SEL_CONTACT
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding the result is what makes EasyPermissions call onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
            this
        )
    }

    /**
     * Only an OK result that carries data is handled. Picked fields are copied only when
     * non-empty, so blank phone-book values never clear what was typed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                SEL_CONTACT -> {
                    val contact: FaceBean? = data.extras?.getParcelable("contact")
                    if (contact != null && selFaceBean != null) {
                        if (!contact.name.isNullOrEmpty()) selFaceBean!!.name = contact.name!!
                        if (!contact.tel.isNullOrEmpty()) selFaceBean!!.tel = contact.tel!!
                        if (!contact.mail.isNullOrEmpty()) selFaceBean!!.mail = contact.mail!!
                        if (!contact.company.isNullOrEmpty()) selFaceBean!!.company = contact.company!!
                        if (!contact.duty.isNullOrEmpty()) selFaceBean!!.duty = contact.duty!!
                    }

                    // Reloads the editor so it shows the face after the copy.
                    bottomAdapter.setData(selFaceBean!!)
                }
            }
        }
    }

    /**
     * Stops at the first nameless face and returns false after showing a confirm dialog.
     * Confirming still calls saveContacts, which skips nameless faces. An empty list also returns
     * false, so nothing is saved.
     */
    private fun isAllInput(): Boolean {
        var isAllInput = false
        for (i in 0 until face.size) {
            if (face[i].name.isNullOrEmpty()) {
                DialogUtils.showSelectDialog(
                    this,
                    "还有没填入姓名的联系人, 没有姓名无法保存联系人, 是否退出请确认",
                    object : DialogUtils.OnDeleteCallback {
                        override fun delete() {
                            saveContacts()
                        }
                    })
                return false
            }
            isAllInput = true
        }
        return isAllInput
    }
}
