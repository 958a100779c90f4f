/*
 * Tests of small helpers: date parsing and formatting, density conversion and window dimming, the
 * app's dialogs, EXIF-aware image decoding, mapping Contacts to FaceBean, and the tick logic of
 * MyContactsAdapter. Each test builds its own inputs and checks results directly. Only
 * displayAndDialogs starts an activity, and it tears that activity down itself.
 */
package com.bratemex.memory.utils

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.ExifInterface
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bratemex.memory.App
import com.bratemex.memory.MainActivity
import com.bratemex.memory.R
import com.bratemex.memory.dao.Contacts
import com.bratemex.memory.ui.contact.MyContactsAdapter
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    @Test
    fun dates() {
        // Local time with milliseconds zeroed, because the text format carries only seconds.
        val stamp = Calendar.getInstance().apply { set(2020, 0, 2, 3, 4, 5); set(Calendar.MILLISECOND, 0) }.timeInMillis
        assertEquals(stamp, DateUtils.timeToStamp("2020-01-02 03:04:05"))
        assertEquals("2020-01-02 03:04", DateUtils.getTime(Date(stamp)))
        // Truncated to whole seconds, because a stamp parsed from second-precision text can fall
        // just before the current millisecond.
        val before = System.currentTimeMillis() / 1000 * 1000
        val now = DateUtils.timeToStamp(DateUtils.getNowDate())
        // Text without a time part does not parse in the full format. The result must still fall
        // within the test's time window.
        val bad = DateUtils.timeToStamp("2020-01-02")
        assertTrue(now in before..System.currentTimeMillis() && bad in before..System.currentTimeMillis())
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun displayAndDialogs() {
        // xxhdpi has density 3. 10.2 dp becomes 30.6, rounded to 31. 31 px is 10.33 dp, so 10, and
        // 32 px is 10.67 dp, so 11.
        assertEquals(listOf(31, 10, 11), listOf(DisplayUtils.dip2px(10.2f), DisplayUtils.px2dip(31f), DisplayUtils.px2dip(32f)))
        // 2 sp times 3 is 6 px at the default font scale.
        assertEquals(6f, DisplayUtils.sp2px(2f), 0f)
        assertEquals("1.0", DisplayUtils.getVersionName())
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val mask = View(activity)
        // Dimming to 0.5 sets the window alpha and the dim-behind flag and shows the mask view.
        // Passing 1 restores alpha and hides the mask.
        DisplayUtils.changeWindowAlpha(activity, 0.5f, mask)
        val attrs = activity.window.attributes
        assertTrue(attrs.alpha == 0.5f && attrs.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0)
        assertEquals(View.VISIBLE, mask.visibility)
        DisplayUtils.changeWindowAlpha(activity, 1f, mask)
        assertEquals(1f to View.GONE, activity.window.attributes.alpha to mask.visibility)

        var calls = 0
        val cb = object : DialogUtils.OnDeleteCallback { override fun delete() { calls++ } }
        fun latest() = ShadowDialog.getLatestDialog() as AlertDialog
        fun tv(d: AlertDialog, id: Int) = d.findViewById<TextView>(id)!!
        DialogUtils.showDeleteDialog(activity, "删除吗", cb)
        var d = latest()
        assertEquals("删除吗", tv(d, R.id.contentTv).text)
        // Cancel dismisses the dialog without calling the callback. Delete dismisses it and calls
        // the callback once.
        tv(d, R.id.cancelTv).performClick()
        assertFalse(d.isShowing); assertEquals(0, calls)
        DialogUtils.showDeleteDialog(activity, "删除吗", cb)
        d = latest(); tv(d, R.id.deleteTv).performClick()
        assertFalse(d.isShowing); assertEquals(1, calls)
        DialogUtils.showSelectDialog(activity, "保存吗", cb)
        d = latest()
        // The select dialog reuses the delete layout and relabels its confirm button.
        assertEquals("确认保存" to "保存吗", tv(d, R.id.deleteTv).text to tv(d, R.id.contentTv).text)
        tv(d, R.id.deleteTv).performClick()
        assertFalse(d.isShowing); assertEquals(2, calls)
        DialogUtils.showTextDialog(activity, "提示")
        d = latest()
        assertEquals("提示", tv(d, android.R.id.message).text)
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The dismissal is posted, so the looper has to run before isShowing turns false.
        ShadowLooper.idleMainLooper()
        assertFalse(d.isShowing)
        controller.pause().stop().destroy()
    }

    @Test
    fun decodeImage() {
        // 40x20: 左半红, 右半蓝
        val bmp = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        // The clip limits the red fill to the left 20 columns.
        Canvas(bmp).apply { drawColor(Color.BLUE); clipRect(0, 0, 20, 20); drawColor(Color.RED) }
        val file = File(App.appContext.cacheDir, "a.jpg")
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        val plain = BitmapUtils.decodeImage(file.path)!!
        assertEquals(40 to 20, plain.width to plain.height)
        assertFalse(plain.isRecycled)
        // Writing EXIF orientation 90 must make decodeImage return the image turned a quarter
        // clockwise.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}"); saveAttributes() }
        val turned = BitmapUtils.decodeImage(file.path)!!
        // 顺时针转 90 度: 上半红, 下半蓝
        assertEquals(20 to 40, turned.width to turned.height)
        // The checks are thresholds, not exact colours, because JPEG compression shifts pixel
        // values.
        assertTrue(Color.red(turned.getPixel(10, 5)) > 200 && Color.blue(turned.getPixel(10, 35)) > 200)
        file.writeText("not an image")
        // Both a file that is not an image and a missing file decode to null.
        assertNull(BitmapUtils.decodeImage(file.path))
        assertNull(BitmapUtils.decodeImage(File(App.appContext.cacheDir, "none.jpg").path))
    }

    @Test
    fun contactsToFaceBeanMapsFields() {
        // Positional arguments, so each value appears once. The expected list shows which FaceBean
        // field each one lands in, with both ids as Long.
        val c = Contacts(7, "名", "标", "138", "a@b.c", "司", "部", "职", "址", "注", "file:///x", "FB1", contactsId = 9)
        val f = BeanUtils.contactsToFaceBean(c)
        assertEquals(listOf<Any?>(7L, "名", "标", "138", "a@b.c", "司", "部", "职", "址", "注", "file:///x", "FB1", 9L),
            listOf(f.id, f.name, f.label, f.tel, f.mail, f.company, f.department, f.duty, f.address, f.remark, f.uri, f.faceBagCode, f.contactsId))
    }

    @Test
    fun adapterItemChecks() {
        val adapter = MyContactsAdapter()
        adapter.setData(mutableListOf(Contacts(name = "A", feature = "f1", spell = "A"),
            Contacts(name = "B", feature = "f2", spell = "B"), Contacts(name = "A", feature = "f3", spell = "A")))
        var reported: List<Boolean?>? = null
        adapter.setCallback(object : MyContactsAdapter.ContactsCallBack {
            override fun itemClick(contacts: Contacts) {}
            override fun checkBoxClick(checkArray: Array<Boolean?>) { reported = checkArray.toList() }
            override fun longItemClick(contacts: Contacts, position: Int) {}
        })
        // Both rows for A are ticked, and the callback receives the whole tick array.
        adapter.setItemCheck(mutableListOf("A"))
        assertEquals(listOf(true, false, true), reported)
        // The row with feature f2 is ticked through this call, which locks it.
        adapter.setItemCheckById(mutableListOf("f2"), 1)
        adapter.isShowCb(true)
        val parent = FrameLayout(App.appContext)
        fun row(pos: Int) = adapter.onCreateViewHolder(parent, 0).also { adapter.onBindViewHolder(it, pos) }.itemView
        // 锁定行: 显示勾选, 点击无效
        val locked = row(1)
        reported = null
        locked.performClick()
        assertTrue(locked.findViewById<CheckBox>(R.id.selectCb).isChecked)
        // A locked row stays ticked, and clicking it reports nothing.
        assertNull(reported)
        val first = row(0)
        assertTrue(first.findViewById<CheckBox>(R.id.selectCb).isChecked)
        first.performClick()
        // Unticking row 0 reports index 1 as false, so the locked row's tick is not part of the
        // reported array.
        assertEquals(listOf(false, false, true), reported)
    }
}
