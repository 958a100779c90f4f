/*
 * Robolectric tests of the add-person screen. It reads faces from the face file, shows them in a
 * top strip, and edits one at a time in a bottom list made of a head row, phone rows, email rows
 * and a footer with remark and save. Each test seeds the face file through open and then reaches
 * views through row, which runs pending main-looper work and lays out the list first. The
 * ShadowImagesMedia shadow lets saved crops keep their real pixel size. The contact-pick tests
 * register the stub address book and grant permissions, and SlowBook checks that tearing down the
 * contact picker does not block on a slow query.
 */
package com.bratemex.memory.ui.addPerson

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.WRITE_CONTACTS
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bratemex.memory.App
import com.bratemex.memory.R
import com.bratemex.memory.bean.FaceBean
import com.bratemex.memory.ui.phoneContact.PhoneContactActivity
import com.bratemex.memory.utils.ContactsUtils
import com.bratemex.memory.utils.DaoUtils
import com.bratemex.memory.utils.FileUtils
import com.bratemex.memory.utils.registerAddressBook
import com.bratemex.memory.utils.faceCrop
import kotlinx.android.synthetic.main.activity_add_person2.*
import kotlinx.android.synthetic.main.activity_phone_contact.*
import kotlinx.android.synthetic.main.item_contact_activity_rv.view.*
import kotlinx.android.synthetic.main.item_foot_add_person.view.*
import kotlinx.android.synthetic.main.item_head_add_person.view.*
import kotlinx.android.synthetic.main.item_phone_add_person.view.*
import kotlinx.android.synthetic.main.item_top_add_person.view.*
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Robolectric answers MediaStore.Images.Media.getBitmap with a blank 100x100 bitmap; this decodes the image behind the uri, as the platform does. */
@Implements(MediaStore.Images.Media::class)
class ShadowImagesMedia {
    companion object {
        @JvmStatic @Implementation
        fun getBitmap(cr: ContentResolver, url: Uri): Bitmap = cr.openInputStream(url)!!.use { BitmapFactory.decodeStream(it) }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowImagesMedia::class])
class AddPersonActivity2Test {
    /**
     * Application context used to write contacts and to list the private face directory.
     */
    private val app = App.appContext

    // 未识别的人脸, 如拍照识别所存: 空字段, id -1, 截图存为文件
    private fun unknown(name: String = "") = FaceBean(-1, name, "", "", "", "", "", "", "", "", faceCrop(), "", face = byteArrayOf(7))

    /**
     * The face file must be written before the activity is built, because the screen reads it
     * while starting up. setup runs create, start and resume, and the final row call makes sure
     * the first layout and posted work have finished before a test touches any view.
     */
    private fun open(vararg faces: FaceBean): AddPersonActivity2 {
        FileUtils.saveFaceFile(App.gson.toJson(faces.toList()))
        return Robolectric.buildActivity(AddPersonActivity2::class.java).setup().get().also { row(it.bottomRv, 0) }
    }

    /**
     * Idling first runs posted adapter updates. The explicit 480x3000 layout binds enough rows
     * that findViewHolderForAdapterPosition finds position i, and the !! fails fast when that row
     * is not bound.
     */
    private fun row(rv: RecyclerView, i: Int): View {
        ShadowLooper.idleMainLooper()
        rv.measure(0, 0); rv.layout(0, 0, 480, 3000)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Focus is taken and then released around setText, so any logic that reacts to losing focus
     * sees the new text the way a real edit would.
     */
    private fun EditText.type(s: String) { requestFocus(); setText(s); clearFocus() }

    /**
     * Grants both contact permissions on the application shadow, so later permission checks in the
     * activity pass.
     */
    private fun grant() = shadowOf(App.appContext as android.app.Application).grantPermissions(READ_CONTACTS, WRITE_CONTACTS)

    @Test
    fun savesNamedFacesFromTheFaceFile() {
        val f = arrayOf(unknown(), unknown("乙"), unknown("丙"))
        val a = open(*f)
        val b = a.bottomRv
        assertEquals(View.VISIBLE, a.topRv.visibility)
        // Tapping the third face in the strip makes it the edited face, so the name field shows 丙.
        row(a.topRv, 2).headListImg.performClick()
        assertEquals("丙", row(b, 0).inputName.text.toString())
        // Closing the edited face leaves two faces, and the editor falls back to 乙, the second
        // one.
        row(a.topRv, 2).closeImg.performClick()
        assertEquals(2, a.topRv.adapter!!.itemCount)
        assertEquals("乙", row(b, 0).inputName.text.toString())
        row(b, 0).run { inputName.type("李四"); inputCompany.type("甲公司"); inputDuty.type("经理") }
        row(b, 1).inputBody.type("111")
        // add_view on the first phone row appends a new phone row, so 222 goes into row 2.
        row(b, 1).add_view.performClick(); row(b, 2).inputBody.type("222")
        // A second add puts an empty row at 3. 333 is typed but focus is kept, so the deletion
        // below runs while that field is still being edited.
        row(b, 1).add_view.performClick(); row(b, 3).inputBody.run { requestFocus(); setText("333") }
        // add_view on a later phone row removes that row: 222 goes, 333 moves up to row 2, and the
        // email row is now row 3.
        row(b, 2).add_view.performClick() // 删除 222, 333 仍在输入中
        row(b, 3).inputBody.type("a@x.cn")
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, row(b, 3).inputBody.inputType)
        row(b, 3).add_view.performClick() // 空邮箱行, 不计入
        row(b, 5).inputRemark.type("备注")
        // One rotation of the 40x60 crop gives the saved 60-pixel width checked at the end.
        row(b, 0).rotate.performClick()
        // Save stops at a dialog because the other remaining face still has no name, so nothing is
        // stored yet.
        row(b, 5).save.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(R.id.contentTv)!!.text.startsWith("还有没填入姓名的联系人"))
        assertTrue(DaoUtils.getContactsList().isEmpty())
        // Confirming saves only the named face and closes the screen.
        dialog.findViewById<TextView>(R.id.deleteTv)!!.performClick()
        assertTrue(a.isFinishing)
        val c = DaoUtils.getContactsList().single()
        // The phones are joined with commas and the blank email row is dropped. The spell is the
        // first letter of the name's pinyin, L for 李.
        assertEquals(listOf("李四", "L", "甲公司", "经理", "111,333", "a@x.cn", "备注"),
            listOf(c.name, c.spell, c.company, c.job, c.phone, c.email, c.remark))
        assertTrue(c.feature!!.isNotEmpty() && c.time != null); assertArrayEquals(byteArrayOf(7), c.face)
        // The saved image is a new file, not the face file's crop. Its width of 60 is the crop's
        // 60-pixel height after one rotation.
        assertTrue(c.imageUrl != f[1].uri)
        assertEquals(60, BitmapFactory.decodeFile(Uri.parse(c.imageUrl).path).width)
    }

    @Test
    fun phoneContactButtonFillsTheEditedFace() {
        // Three address-book contacts are added, so the picker has letters A and W to group by.
        registerAddressBook()
        for (f in listOf(FaceBean(name = "王五", tel = "138 0000,139", mail = "w@x.cn", company = "乙", duty = "工程师"),
                FaceBean(name = "吴六"), FaceBean(name = "Alice"))) ContactsUtils.addContacts(app, f.apply { faceBagCode = "FB1"; uri = faceCrop() })
        val a = open(unknown())
        row(a.bottomRv, 0).phoneContact.performClick()
        val asked = shadowOf(a).lastRequestedPermission
        // Both contact permissions are requested before any picker starts.
        assertEquals(listOf(READ_CONTACTS, WRITE_CONTACTS), asked.requestedPermissions.toList())
        grant(); a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0))
        val pick = shadowOf(a).nextStartedActivityForResult
        val p = Robolectric.buildActivity(PhoneContactActivity::class.java, pick.intent).setup().get()
        val list = p.contactsList
        // Contacts load off the main thread, so this polls for up to about five seconds until the
        // list has rows.
        for (i in 0..500) { ShadowLooper.idleMainLooper(); if (list.adapter!!.itemCount > 0) break; Thread.sleep(10) }
        list.run { layout(0, 0, 480, 0); smoothScrollBy(0, 10); stopScroll() } // 无完整可见行时滚动
        // A letter header is shown only on the first row of its group: 吴六 shares W with 王五, so it
        // shows only its name.
        assertEquals(listOf("A Alice", "W 王五", "吴六"), (0..2).map { i -> row(list, i).run {
            (if (headWord.visibility == View.VISIBLE) "${headWord.text} " else "") + name.text } })
        // With 27 equal slots in 270 px, each slot is 10 px. y 225 falls in slot 22, counting A as
        // 0, and that slot is W.
        p.words.run { measure(0, 0); layout(0, 0, 30, 270); dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, 15f, 225f, 0)) }
        assertEquals("W", p.textViewSelectedWord.text)
        row(list, 1).itemLayout.performClick()
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(p).resultIntent)
        val b = a.bottomRv
        // The picked contact's "138 0000,139" becomes two phone rows with the space removed, and
        // its email fills the email row.
        assertEquals(listOf("王五", "乙", "工程师", "1380000", "139", "w@x.cn"), listOf(row(b, 0).inputName, row(b, 0).inputCompany,
            row(b, 0).inputDuty, row(b, 1).inputBody, row(b, 2).inputBody, row(b, 3).inputBody).map { it.text.toString() })
    }

    @Test
    fun pickedContactOverwritesOnlyItsNonEmptyFields() {
        grant()
        val a = open(unknown("旧名").apply { mail = "old@x.cn"; company = "旧公司"; duty = "旧职" })
        row(a.bottomRv, 0).phoneContact.performClick()
        // The picked contact has an empty mail and no company, so those fields must keep the
        // face's old values. Its name, phones and duty replace the old ones.
        val picked = Intent().putExtra("contact", FaceBean(name = "赵", tel = "1,2", mail = "", duty = "新职"))
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, picked)
        // Two phone rows push the footer to row 4.
        row(a.bottomRv, 4).save.performClick()
        val c = DaoUtils.getContactsList().single()
        assertEquals(listOf("赵", "1,2", "old@x.cn", "旧公司", "新职"), listOf(c.name, c.phone, c.email, c.company, c.job))
    }

    @Test
    fun faceBagEntryStaysReadOnly() {
        grant()
        // A face whose faceBagCode is set is treated as read-only.
        val a = open(unknown("周").apply { faceBagCode = "FB1"; tel = "111" })
        val b = a.bottomRv
        assertFalse(listOf(row(b, 0).inputName, row(b, 0).inputCompany, row(b, 0).inputDuty, row(b, 1).inputBody, row(b, 3).inputRemark).any { it.isEnabled })
        val faces = File(app.getDir("face", Context.MODE_PRIVATE).path).list()!!.size
        // Phone contact, rotate and add phone are each tried. None of them may start an activity,
        // write a new face file or add a row.
        row(b, 0).phoneContact.performClick(); row(b, 0).rotate.performClick(); row(b, 1).add_view.performClick()
        assertNull(shadowOf(a).nextStartedActivityForResult)
        assertEquals(faces, File(app.getDir("face", Context.MODE_PRIVATE).path).list()!!.size)
        assertEquals(4, b.adapter!!.itemCount)
        // Saving still closes the screen but writes no contact for the read-only face.
        row(b, 3).save.performClick()
        assertTrue(a.isFinishing && DaoUtils.getContactsList().isEmpty())
    }

    @Test
    fun removingTheLastFaceClosesTheScreen() {
        val a = open(unknown(), unknown())
        // Closing one of two faces keeps the screen open. Closing the last one finishes it.
        row(a.topRv, 0).closeImg.performClick()
        assertFalse(a.isFinishing)
        row(a.topRv, 0).closeImg.performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun emptyFaceFileOpensWithoutRows() {
        // An empty JSON array must give a hidden face strip and an editor with no rows.
        FileUtils.saveFaceFile("[]")
        val a = Robolectric.buildActivity(AddPersonActivity2::class.java).setup().get()
        assertEquals(listOf(View.GONE, 0), listOf(a.topRv.visibility, a.bottomRv.adapter!!.itemCount))
    }

    /** An address book whose first query waits for [loaded]. */
    class SlowBook : ContentProvider() {
        /**
         * A CountDownLatch cannot be reset, so once it is released, every later query on this
         * class returns at once.
         */
        companion object { val loaded = CountDownLatch(1) }
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
            MatrixCursor(arrayOf("_id")).also { loaded.await(5, TimeUnit.SECONDS) }
        override fun getType(u: Uri): String? = null
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun leavingPhoneContactsWhileLoadingDoesNotWait() {
        // Registering under the contacts authority sends the picker's address-book query to
        // SlowBook.
        Robolectric.setupContentProvider(SlowBook::class.java, "com.android.contacts")
        val c = Robolectric.buildActivity(PhoneContactActivity::class.java).setup()
        val t = System.currentTimeMillis()
        // The teardown runs while the query is still blocked. If it waited for the load, the
        // elapsed time would reach the five-second latch timeout.
        c.pause().stop().destroy()
        // Releasing the latch frees the loading thread after the timing has been taken.
        SlowBook.loaded.countDown()
        assertTrue(System.currentTimeMillis() - t < 2000)
    }
}
