/*
 * Shows one contact's details, taken either from a serialized Contacts passed in the intent or
 * looked up by id in the database. onResume fills the text fields and rebuilds the phone and email
 * rows from comma-separated strings on every return to the screen. Phone rows open the dialer once
 * CALL_PHONE is granted. The sync button asks for the contacts permissions, confirms, and writes
 * the contact to the phone's address book, downloading a remote avatar to a file first. The update
 * button writes the contact as JSON and opens AddPersonActivity2. Permission results flow through
 * EasyPermissions into the callback methods.
 */
package com.bratemex.memory.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.jaeger.library.StatusBarUtil
import com.bratemex.memory.App
import com.bratemex.memory.R
import com.bratemex.memory.bean.FaceBean
import com.bratemex.memory.dao.Contacts
import com.bratemex.memory.ui.addPerson.AddPersonActivity2
import com.bratemex.memory.utils.BeanUtils
import com.bratemex.memory.utils.ContactsUtils
import com.bratemex.memory.utils.DaoUtils
import com.bratemex.memory.utils.FileUtils
import com.bratemex.memory.utils.ToastUtils

import kotlinx.android.synthetic.main.activity_person_info.*

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class PersonDetailsActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks {
    /**
     * Assigned only in onResume, so dialogShow and the click handlers can use it because clicks
     * only arrive after onResume has run.
     */
    lateinit var contact: Contacts
    /**
     * Set by splitting contact.phone on commas; an empty field becomes a list holding one empty
     * string, which draws no rows.
     */
    private var phones: List<String>? = null
    private var eMails: List<String>? = null
    /**
     * When present, this object takes precedence over the id lookup in onResume.
     */
    private var fbContacts: Contacts? = null
    private val SEL_CONTACTS_CODE = 100
    private val CALL_PHONE_CODE = 102
    /**
     * Reused for every update click and cleared first, so the saved JSON always holds exactly one
     * entry.
     */
    private val faceBeans: MutableList<FaceBean> = java.util.ArrayList()

    companion object {
        // Opens the screen for a database row; onResume loads the contact by this id.
        fun start(context: Activity, id: Long) {
            val intent = Intent(context, PersonDetailsActivity::class.java)
            intent.putExtra("id", id)
            context.startActivity(intent)
        }

        // Passes the whole object; the "id" extra is then absent, so contactId stays -1 and
        // fbContacts is used instead.
        fun startByFaceBag(context: Activity, contacts: Contacts) {
            val intent = Intent(context, PersonDetailsActivity::class.java)
            intent.putExtra("contacts", contacts)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_person_info)
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        StatusBarUtil.setLightMode(this)
        titleText.text = "联系人详情"
        backImg.setOnClickListener {
            finish()
        }
        // Defaults to -1 when the screen was opened with a Contacts object rather than an id.
        contactId = intent.getLongExtra("id", -1)
        fbContacts = intent.getSerializableExtra("contacts") as Contacts?
        sync.setOnClickListener {
            // Both permissions are needed. If either is missing, it requests them, and a grant
            // reaches dialogShow through onPermissionsGranted.
            if (EasyPermissions.hasPermissions(
                    this,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS
                )
            ) {
                dialogShow()
            } else {
                EasyPermissions.requestPermissions(
                    this,
                    "添加联系人到手机中需要您的通讯录权限, 请打开",
                    SEL_CONTACTS_CODE,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS
                )
            }
        }
    }

    private fun dialogShow() {
        AlertDialog.Builder(this)
            .setTitle("提示")
            .setMessage("是否将" + contact.name + "存入手机通讯录?")
            .setNegativeButton("取消") { dialogInterface, i ->
                dialogInterface.dismiss()
            }
            .setPositiveButton("确定") { dialogInterface, i ->
                dialogInterface.dismiss()
                // An imageUrl containing "http" is downloaded first; any other value goes to
                // addContacts unchanged.
                if (contact.imageUrl!!.contains("http")) {
                    // Remote image: download it to a local file first, then save the contact on the UI thread
                    Thread {
                        try {
                            // submit().get() blocks until the file is ready, which is why it runs on a
                            // separate thread. A failed download throws and is shown as a failed sync.
                            val file = Glide.with(this@PersonDetailsActivity)
                                .asFile()
                                .load(contact.imageUrl)
                                .submit()
                                .get()
                            val uri = Uri.fromFile(file)
                            // The in-memory contact now points at the local file, so a later sync
                            // on the same object takes the direct branch without downloading.
                            contact.imageUrl = uri.toString()
                            this@PersonDetailsActivity.runOnUiThread {
                                ContactsUtils.addContacts(this@PersonDetailsActivity, BeanUtils.contactsToFaceBean(contact))
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            this@PersonDetailsActivity.runOnUiThread { ToastUtils.showMsg("同步联系人失败") }
                        }
                    }.start()
                } else {
                    // A local or non-http image needs no download, so the contact is added
                    // directly on the UI thread.
                    ContactsUtils.addContacts(this, BeanUtils.contactsToFaceBean(contact))
                }
            }
            .show()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, so a contact opened by id shows what the database
        // holds at that moment; if its row is gone, the screen closes.
        contact = fbContacts ?: DaoUtils.getContactById(contactId) ?: return finish()
        Glide.with(this).load(contact.imageUrl).into(headImg)
        name.text = contact.name
        company.text = contact.company
        duty.text = contact.job
        remark.text = contact.remark
        // For example, "123,456" splits into ["123","456"] and gives two rows.
        if (!contact.phone.isNullOrEmpty()) {
            phones = contact.phone!!.split(",")
        } else {
            phones = arrayListOf("")
        }
        if (!contact.email.isNullOrEmpty()) {
            eMails = contact.email!!.split(",")
        } else {
            eMails = arrayListOf("")
        }
        // onResume runs repeatedly, so old rows are removed first to avoid showing duplicates.
        phoneLayout.removeAllViews()
        if (!phones.isNullOrEmpty()) {
            for (i in phones!!.indices) {
                if (phones!![i].isNotEmpty()) {
                    val inflate = View.inflate(this, R.layout.item_phone_and_email, null)
                    // Only index 0 shows the label. INVISIBLE still keeps its space, so the
                    // numbers stay aligned. For ",123" the only drawn row is index 1, so it has no
                    // label.
                    inflate.findViewById<TextView>(R.id.topTv).visibility =
                        if (i == 0) View.VISIBLE else View.INVISIBLE
                    inflate.findViewById<TextView>(R.id.contentTv).text = phones!![i]
                    inflate.findViewById<ImageView>(R.id.callPhone).setOnClickListener {
                        if (EasyPermissions.hasPermissions(
                                this,
                                Manifest.permission.CALL_PHONE
                            )
                        ) {
                            // The number is read back from this row's own TextView, so each button
                            // dials its own number.
                            callPhone(inflate.findViewById<TextView>(R.id.contentTv).text.toString())
                        } else {
                            // A grant for this request triggers no call in onPermissionsGranted,
                            // so the user taps again to dial.
                            EasyPermissions.requestPermissions(
                                this,
                                "拨打电话需要您的拨打电话权限, 请打开",
                                CALL_PHONE_CODE,
                                Manifest.permission.CALL_PHONE
                            )
                        }
                    }
                    phoneLayout.addView(inflate)
                }
            }
        }

        eMailLayout.removeAllViews()
        if (!eMails.isNullOrEmpty()) {
            for (i in eMails!!.indices) {
                if (eMails!![i].isNotEmpty()) {
                    val inflate = View.inflate(this, R.layout.item_phone_and_email, null)
                    // Reuses the phone row layout, relabels it for email and hides the call
                    // button.
                    inflate.findViewById<TextView>(R.id.topTv).text = "邮箱"
                    inflate.findViewById<TextView>(R.id.topTv).visibility =
                        if (i == 0) View.VISIBLE else View.INVISIBLE
                    inflate.findViewById<TextView>(R.id.contentTv).text = eMails!![i]
                    inflate.findViewById<ImageView>(R.id.callPhone).visibility = View.GONE
                    eMailLayout.addView(inflate)
                }
            }
        }

        // A blue background marks the button as usable. The click handler does the same empty
        // check, so a gray button does nothing.
        if (contact.faceBagCode.isNullOrEmpty()) {
            update.setBackgroundResource(R.drawable.shape_circular_blue_bg)
        } else {
            update.setBackgroundResource(R.drawable.shape_circular_gray_bg)
        }
        update.setOnClickListener {
            if (contact.faceBagCode.isNullOrEmpty()) {
                faceBeans.clear()
                faceBeans.add(BeanUtils.contactsToFaceBean(contact))
                // The one-element list is serialized and saved to a file before AddPersonActivity2
                // starts.
                val json = App.gson.toJson(faceBeans)
                FileUtils.saveFaceFile(json)
                AddPersonActivity2.start(this)
            }
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in; the user still has to press call.
     */
    private fun callPhone(phoneNum: String) {
        val intent = Intent(Intent.ACTION_DIAL)
        val data = Uri.parse("tel:$phoneNum")
        intent.data = data
        startActivity(intent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // The settings dialog appears only when a permission is permanently denied; any other
        // denial is ignored.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this)
                .setTitle("提醒")
                .setRationale("请在系统设置中打开相应联系人读取权限")
                .build().show()
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // Only the contacts request continues automatically by reopening the confirmation dialog.
        if (requestCode == SEL_CONTACTS_CODE) {
            dialogShow()
        }
    }

    /**
     * Set in onCreate from the "id" extra and read in onResume when fbContacts is null.
     */
    private var contactId: Long = -1
}
