/*
 * Robolectric tests of the contact list hosted in MainActivity: letter grouping, search, the
 * letter index, the details screen, single and batch deletion, and the add menu. Each test saves
 * Contacts rows and then launches the activity, because the list is read at startup. launch
 * records every controller so close can tear them all down after the test. idle advances the
 * paused main looper, including delayed tasks. row scrolls a position into view before reading its
 * view holder, because only laid-out rows are bound.
 */
package com.bratemex.memory.ui.contact

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bratemex.memory.MainActivity
import com.bratemex.memory.R
import com.bratemex.memory.dao.Contacts
import com.bratemex.memory.ui.FaceActivity
import com.bratemex.memory.ui.PersonDetailsActivity
import com.bratemex.memory.ui.PhotoFaceActivity
import com.bratemex.memory.utils.DaoUtils
import com.bratemex.memory.view.WordsNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pub.devrel.easypermissions.AppSettingsDialogHolderActivity
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ContactsFragmentTest {
    /**
     * Every controller started by launch, torn down in close so no activity outlives its test.
     */
    private val ctls = arrayListOf<ActivityController<out Activity>>()
    private lateinit var act: MainActivity
    /**
     * A getter, so each access looks the list up again in the current act.
     */
    private val rv get() = act.findViewById<RecyclerView>(R.id.contacts)

    @After
    fun close() = ctls.forEach { it.pause().stop().destroy() }

    /**
     * Runs main-looper tasks that fall due within ms. With the default 0, only tasks already due
     * run.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    private fun <T : Activity> launch(c: Class<T>, i: Intent? = null): T =
        Robolectric.buildActivity(c, i).setup().also { ctls.add(it); idle() }.get()

    /**
     * Rows are saved before launching, because the list reads the database when the activity
     * starts.
     */
    private fun start(vararg cs: Contacts) {
        cs.forEach { it.save() }
        act = launch(MainActivity::class.java)
    }

    private fun row(i: Int): View {
        rv.scrollToPosition(i); idle()
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Goes through row for each position, so rows off screen are scrolled in and bound before
     * their names are read.
     */
    private fun names() = (0 until rv.adapter!!.itemCount).map { row(it).text(R.id.name) }
    private fun click(id: Int) = act.findViewById<View>(id).performClick()
    /**
     * deleteTv is the confirm button of the app's delete dialog.
     */
    private fun confirm() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.deleteTv).performClick()
    /**
     * Reads the database directly, so persistence is checked apart from what the list shows.
     */
    private fun dbNames() = DaoUtils.getContactsList().map { it.name }

    @Test
    fun listIsGroupedBySpellWithCountAndDefaultHead() {
        start(Contacts(name = "张三", spell = "Z"), Contacts(name = "Bob", spell = "B"),
            Contacts(name = "Amy", spell = "A"), Contacts(name = "Al", spell = "A"))
        // Rows are ordered by spell. The header letter is shown only on the first row of each
        // group, and the total count only on the last row.
        assertEquals(listOf("A", "A", "B", "Z"), (0..3).map { row(it).text(R.id.topTv) })
        assertEquals(listOf(true, false, true, true), (0..3).map { row(it).findViewById<View>(R.id.topTv).isShown })
        assertEquals(listOf(false, false, false, true), (0..3).map { row(it).findViewById<View>(R.id.contactNum).isShown })
        assertEquals("4 位联系人", row(3).text(R.id.contactNum))
        val head = row(0).findViewById<ImageView>(R.id.headerImg).drawable
        // A contact without imageUrl shows the default head resource.
        assertEquals(R.mipmap.setting_head_img, shadowOf(head).createdFromResId)
    }

    @Test
    @Config(qualifiers = "w480dp-h150dp") // 横屏键盘弹出: 没有一行完整可见
    fun searchMatchesEveryColumnAndClearingListsAll() {
        start(Contacts(name = "张三", spell = "Z", phone = "13800001111,010", email = "zs@a.com"),
            Contacts(name = "李四", spell = "L", company = "甲公司", branch = "研发部", job = "经理"))
        val edt = act.findViewById<EditText>(R.id.searchEdt)
        // Each query matches a different column: name, part of a phone number, email, company,
        // branch and job.
        for ((q, hit) in listOf("张" to "张三", "0000" to "张三", "zs@" to "张三", "甲" to "李四", "研发" to "李四", "经理" to "李四")) {
            edt.setText(q); idle()
            assertEquals(q, listOf(hit), names())
        }
        edt.setText("王"); idle()
        assertEquals(0, rv.adapter!!.itemCount)
        edt.setText(""); idle()
        // Clearing the query lists everyone again, in spell order (L before Z).
        assertEquals(listOf("李四", "张三"), names())
    }

    @Test
    fun letterIndexScrollsToFirstRowAndScrollingMarksTopLetter() {
        // Two contacts each for A, B, C, M, X, Y and Z, 14 rows in all, with no contacts for D to
        // L.
        start(*"ABCMXYZ".flatMap { l -> (1..2).map { Contacts(name = "$l$it", spell = "$l") } }.toTypedArray())
        val nav = act.findViewById<WordsNavigationView>(R.id.wordsNav)
        val tv = act.findViewById<TextView>(R.id.wordsNavTv)
        val lm = rv.layoutManager as LinearLayoutManager
        // touchIndex is private, so reflection reads the slot the index strip marks.
        val marked = WordsNavigationView::class.java.getDeclaredField("touchIndex").apply { isAccessible = true }
        fun touch(letter: Char) {
            // The strip has 27 equal slots. Adding 0.5 aims at the middle of the letter's slot, so
            // a touch never lands on a border.
            val y = (letter - 'A' + 0.5f) * nav.height / 27
            val t = SystemClock.uptimeMillis()
            nav.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, y, 0))
        }
        touch('M'); idle()
        assertEquals("M", tv.text.toString())
        assertTrue(tv.isShown)
        idle(2000)
        // A1 to C2 fill positions 0 to 5, so scrolling to M puts M1 at 6.
        assertEquals(6, lm.findFirstCompletelyVisibleItemPosition())
        // 12 is M's slot, counting A as 0.
        assertEquals(12, marked.getInt(nav))
        // The letter overlay hides by itself within the two seconds idled.
        assertFalse(tv.isShown)
        touch('E'); idle(100)
        assertEquals("E", tv.text.toString())
        assertTrue(tv.isShown)
        idle(2000)
        // E has no contacts, so touching it shows the letter but leaves the list where it was.
        assertEquals(6, lm.findFirstCompletelyVisibleItemPosition())
        rv.scrollBy(0, -2000); idle()
        // Scrolling back to the top moves the mark to A's slot, 0.
        assertEquals(0, marked.getInt(nav))
        // Touching Y while X's overlay may still be up switches the label to Y and keeps the
        // overlay visible.
        touch('X'); idle(400); touch('Y'); idle(150)
        assertEquals("Y", tv.text.toString())
        assertTrue(tv.isShown)
    }

    @Test
    fun tappingRowOpensDetailsWithPhonesEmailsAndDial() {
        val img = File(RuntimeEnvironment.getApplication().cacheDir, "head.png")
        // An 8x8 solid red PNG gives the details screen a head image whose pixels can be tested.
        img.outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val c = Contacts(name = "张三", spell = "Z", company = "甲公司", job = "经理", remark = "老同学",
            phone = "111,222", email = "a@b.cn,c@d.cn", imageUrl = img.path)
        start(Contacts(name = "Al", spell = "A"), c)
        // Row 1 is 张三, because Al sorts before it.
        row(1).performClick()
        val intent = shadowOf(act).nextStartedActivity
        assertEquals(PersonDetailsActivity::class.java.name, intent.component!!.className)
        // The details screen receives only the database id, under the "id" extra.
        assertEquals(c.id, intent.getLongExtra("id", -1))
        val d = launch(PersonDetailsActivity::class.java, intent)
        val root = d.window.decorView
        assertEquals(listOf("张三", "甲公司", "经理", "老同学"), listOf(R.id.name, R.id.company, R.id.duty, R.id.remark).map { root.text(it) })
        val phones = d.findViewById<LinearLayout>(R.id.phoneLayout)
        // Comma-separated phones and emails each become a child row in their layouts.
        assertEquals(listOf("111", "222"), (0 until phones.childCount).map { phones.getChildAt(it).text(R.id.contentTv) })
        val mails = d.findViewById<LinearLayout>(R.id.eMailLayout)
        assertEquals(listOf("a@b.cn", "c@d.cn"), (0 until mails.childCount).map { mails.getChildAt(it).text(R.id.contentTv) })
        val head = d.findViewById<ImageView>(R.id.headImg)
        fun red() = (head.drawable as? BitmapDrawable)?.bitmap?.getPixel(1, 1) == Color.RED
        var waits = 0
        while (!red() && waits++ < 500) { Thread.sleep(10); idle() } // Glide 在后台线程解码
        assertTrue(red())
        val dial = phones.getChildAt(1).findViewById<View>(R.id.callPhone)
        dial.performClick()
        // Without CALL_PHONE, tapping dial only requests the permission, which starts the system
        // permission screen.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(d).lastRequestedPermission.requestedPermissions[0])
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(d).nextStartedActivity.action)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        dial.performClick()
        val call = shadowOf(d).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, call.action)
        // Once granted, dial opens the dialer with the number of the tapped row, 222, rather than
        // placing the call.
        assertEquals("tel:222", call.dataString)
    }

    @Test
    fun longPressDeletesAfterConfirmButRefusesFaceBagMember() {
        start(Contacts(name = "Al", spell = "A"), Contacts(name = "Bo", spell = "B", faceBagCode = "fb1"), Contacts(name = "Cy", spell = "C"))
        row(0).performLongClick()
        assertEquals("确定删除此联系人吗?", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.contentTv).text)
        // Cancelling the dialog leaves every row in place.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cancelTv).performClick(); idle()
        assertEquals(listOf("Al", "Bo", "Cy"), names())
        row(0).performLongClick(); confirm(); idle()
        assertEquals(listOf("Bo", "Cy"), names())
        assertEquals(listOf("Bo", "Cy"), dbNames())
        // Bo now sits at row 0 and has a faceBagCode, so confirming only shows a toast and Bo
        // stays in the database.
        row(0).performLongClick(); confirm(); idle()
        assertEquals("下载的脸谱包成员, 不可删除!", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Bo", "Cy"), dbNames())
        row(1).performLongClick(); confirm(); idle()
        assertEquals(listOf("Bo"), names())
        // After Cy is deleted, the last-row count shows the single remaining contact.
        assertEquals("1 位联系人", row(0).text(R.id.contactNum))
        assertEquals(listOf("Bo"), dbNames())
    }

    @Test
    fun editDeletesTickedOrAllButKeepsFaceBagMembers() {
        start(Contacts(name = "Al", spell = "A"), Contacts(name = "Bo", spell = "B", faceBagCode = "fb1"),
            Contacts(name = "Cy", spell = "C"), Contacts(name = "Di", spell = "D"))
        // editImg toggles select mode, which shows the select-all bar and a checkbox on each row.
        click(R.id.editImg); idle()
        assertTrue(act.findViewById<View>(R.id.checkboxView).isShown)
        assertTrue(row(0).findViewById<View>(R.id.selectCb).isShown)
        row(0).performLongClick()
        // In select mode a long press opens no delete dialog.
        assertEquals(null, ShadowDialog.getLatestDialog())
        click(R.id.deleteTv)
        assertEquals("请选择要删除的联系人", ShadowToast.getTextOfLatestToast())
        // Tapping a row toggles its tick: Al is ticked, and Cy is ticked and then unticked.
        row(0).performClick(); row(2).performClick(); row(2).performClick(); idle()
        assertTrue(act.findViewById<View>(R.id.deleteTv).isEnabled)
        click(R.id.deleteTv); confirm(); idle()
        assertEquals(listOf("Bo", "Cy", "Di"), dbNames())
        assertEquals(listOf("Bo", "Cy", "Di"), names())
        val edt = act.findViewById<EditText>(R.id.searchEdt)
        // Di is ticked while filtered. Changing the query drops every tick and disables delete
        // again.
        edt.setText("Di"); idle(); row(0).performClick()
        edt.setText(""); idle()
        assertFalse(act.findViewById<View>(R.id.deleteTv).isEnabled)
        assertFalse((0..2).any { row(it).findViewById<CheckBox>(R.id.selectCb).isChecked })
        // Select-all ticks every row. Deleting then removes Cy and Di but refuses Bo with the
        // face-bag toast and clears Bo's tick.
        click(R.id.checkboxView); idle()
        assertTrue(act.findViewById<CheckBox>(R.id.allCheck).isChecked)
        assertTrue((0..2).all { row(it).findViewById<CheckBox>(R.id.selectCb).isChecked })
        click(R.id.deleteTv); confirm(); idle()
        assertEquals("下载的脸谱包成员, 不可删除!", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Bo"), dbNames())
        assertEquals(listOf("Bo"), names())
        assertFalse(row(0).findViewById<CheckBox>(R.id.selectCb).isChecked)
        click(R.id.editImg); idle()
        assertFalse(act.findViewById<View>(R.id.checkboxView).isShown)
        assertFalse(row(0).findViewById<View>(R.id.selectCb).isShown)
    }

    class Gallery : ContentProvider() {
        override fun onCreate() = true
        /**
         * Returns one row whose single value is the uri's path, so a one-column projection lookup
         * of a gallery uri gives "/sdcard/b.jpg".
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(p).apply { addRow(arrayOf(u.path)) }
        override fun getType(u: Uri): String? = null
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun addMenuAsksPermissionsThenOpensCameraAndGalleryPick() {
        start()
        val sa = shadowOf(act)
        val add = act.findViewById<View>(R.id.addButton)
        val perms = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        add.performClick(); idle(500)
        assertEquals(perms.toList(), sa.lastRequestedPermission.requestedPermissions.toList())
        // A -1 for each permission means all are denied. The menu stays closed and
        // EasyPermissions' settings screen is opened.
        act.onRequestPermissionsResult(sa.lastRequestedPermission.requestCode, perms, IntArray(3) { -1 }); idle(500)
        assertEquals(0f, add.rotation)
        assertEquals(AppSettingsDialogHolderActivity::class.java.name, sa.nextStartedActivity.component!!.className)
        add.performClick(); idle(500)
        val req = sa.lastRequestedPermission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*perms)
        // IntArray(3) is all zeros, which is PERMISSION_GRANTED. The add button turns 45 degrees
        // and the camera button slides up.
        act.onRequestPermissionsResult(req.requestCode, perms, IntArray(3)); idle(500)
        assertEquals(45f, add.rotation)
        assertTrue(act.findViewById<View>(R.id.cameraButton).translationY < 0)
        click(R.id.cameraButton); idle(500)
        assertEquals(FaceActivity::class.java.name, sa.nextStartedActivity.component!!.className)
        // Choosing the camera closes the menu again.
        assertEquals(0f, add.rotation)
        assertEquals(0f, act.findViewById<View>(R.id.cameraButton).translationY)
        Robolectric.setupContentProvider(Gallery::class.java, "gallery")
        // A file uri and a content uri served by Gallery must both reach PhotoFaceActivity as the
        // same plain path.
        for (uri in listOf(Uri.fromFile(File("/sdcard/a.jpg")), Uri.parse("content://gallery/sdcard/b.jpg"))) {
            add.performClick(); idle(500)
            click(R.id.selectButton); idle(500)
            val pick = sa.nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_PICK, pick.action)
            assertEquals("image/*", pick.type)
            sa.receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri)); idle()
            val photo = sa.nextStartedActivity
            assertEquals(PhotoFaceActivity::class.java.name, photo.component!!.className)
            assertEquals(uri.path, photo.getStringExtra("imagePath"))
        }
    }
}
