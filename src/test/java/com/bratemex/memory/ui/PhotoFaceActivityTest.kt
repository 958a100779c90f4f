package com.bratemex.memory.ui

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.media.ExifInterface
import android.net.Uri
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import com.arcsoft.FaceSdk
import com.bratemex.memory.App
import com.bratemex.memory.R
import com.bratemex.memory.bean.FaceBean
import com.bratemex.memory.dao.Contacts
import com.bratemex.memory.ui.addPerson.AddPersonActivity2
import com.bratemex.memory.utils.DaoUtils
import com.bratemex.memory.utils.FileUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** A blue picture with a skin-toned face in each box; face k carries black marks of its own pattern. */
fun faces(w: Int, h: Int, vararg box: Rect): Bitmap {
    val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val c = Canvas(b).apply { drawColor(0xFF1E3CC8.toInt()) }
    val marks = listOf(intArrayOf(3, 3, 4, 4, 6, 3, 7, 4, 3, 6, 7, 7), intArrayOf(5, 5, 7, 7, 2, 3, 4, 4), intArrayOf(4, 3, 6, 7))
    box.forEachIndexed { k, r ->
        c.drawOval(RectF(r), Paint().apply { color = Color.rgb(224, 172, 140) })
        val m = marks[k]; val u = r.width() / 10f; val v = r.height() / 10f
        for (j in m.indices step 4) c.drawRect(r.left + m[j] * u, r.top + m[j + 1] * v, r.left + m[j + 2] * u, r.top + m[j + 3] * v, Paint())
    }
    return b
}

/** A stored feature scoring about c against f: f turned towards a vector orthogonal to it (its pairs swapped). */
fun like(f: ByteArray, c: Double) = ByteArray(f.size) { i ->
    (0.7 * (c * f[i] + sqrt(1 - c * c) * if (i % 2 == 0) f[i + 1].toInt() else -f[i - 1])).roundToInt().toByte()
}

/** A contact added from face f (its crop as head image), its stored feature scoring c against f's. */
fun saveContact(name: String, spell: String, f: FaceBean, c: Double = 1.0) = Contacts(name = name, spell = spell,
    company = "$name 公司", imageUrl = f.uri, face = if (c < 1) like(f.face!!, c) else f.face).apply { save() }

fun savedFaces(): Array<FaceBean> = App.gson.fromJson(FileUtils.openFaceFile(), Array<FaceBean>::class.java)

fun waitFor(ok: () -> Boolean) {
    for (i in 0 until 400) { ShadowLooper.idleMainLooper(); if (ok()) return; Thread.sleep(25) }
    throw AssertionError("timed out")
}

@RunWith(RobolectricTestRunner::class)
class PhotoFaceActivityTest {
    @get:Rule val dir = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val home by lazy { Robolectric.buildActivity(Activity::class.java).create().get() }

    @After fun off() { FaceSdk.licensed = false }

    /** Opens the photo screen as start() asks, gives it a surface that draws into shot, and waits until it is drawn. */
    private fun open(path: String, shot: Bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888),
                     onLock: (PhotoFaceActivity, SurfaceHolder) -> Unit = { _, _ -> }): Activity {
        PhotoFaceActivity.start(home, path)
        val a = Robolectric.buildActivity(PhotoFaceActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val drawn = CountDownLatch(1)
        lateinit var holder: SurfaceHolder
        holder = Proxy.newProxyInstance(SurfaceHolder::class.java.classLoader, arrayOf(SurfaceHolder::class.java)) { _, m, _ ->
            if (m.name == "lockCanvas") Canvas(shot).also { onLock(a, holder) } else { if (m.name == "unlockCanvasAndPost") drawn.countDown(); null }
        } as SurfaceHolder
        shadowOf(a.findViewById<SurfaceView>(R.id.surfaceView)).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(holder) }
        assertTrue(drawn.await(20, TimeUnit.SECONDS))
        waitFor { a.findViewById<View>(R.id.addPerson).isEnabled }
        return a
    }

    private fun tap(a: Activity, x: Int, y: Int): PopupWindow? {
        a.findViewById<View>(R.id.surfaceView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x.toFloat(), y.toFloat(), 0))
        return shadowOf(app).latestPopupWindow
    }

    @Test
    fun photoFacesFoundMatchedAndAdded() {
        FaceSdk.licensed = true
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // upright 300x400 with faces A, B (top) and C, stored sideways with EXIF "rotate 90"
        val up = faces(300, 400, Rect(20, 30, 120, 150), Rect(170, 30, 270, 150), Rect(100, 230, 200, 350))
        val file = File(dir.root, "p.jpg")
        file.outputStream().use { Bitmap.createBitmap(up, 0, 0, 300, 400, Matrix().apply { postRotate(-90f) }, true).compress(Bitmap.CompressFormat.JPEG, 100, it) }
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }

        var a = open(file.path)
        a.findViewById<View>(R.id.addPerson).performClick()
        assertEquals(AddPersonActivity2::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        val found = savedFaces()
        assertEquals(3, found.size)
        for (f in found) { // no contacts yet: each face kept as unknown, its crop saved
            assertEquals(listOf(-1L, "", "", ""), listOf(f.id, f.name, f.company, f.tel))
            assertTrue(File(Uri.parse(f.uri).path!!).length() > 0)
        }

        // 甲 is face A itself, 乙 (listed first) only resembles it; 丙 scores 0.65 on B, 丁 0.55 on C
        val jia = saveContact("甲", "J", found[0])
        saveContact("乙", "A", found[0], 0.7)
        saveContact("丙", "B", found[1], 0.65)
        saveContact("丁", "D", found[2], 0.55)
        val shot = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)
        a = open(file.path, shot)
        assertEquals(1, DaoUtils.getPicturesByPath(file.path).size)
        // the upright photo fills the surface; a name and company are drawn under recognised faces only
        val ink = { x: Int, y: Int -> (x until x + 60).sumOf { i -> (y until y + 40).count { Color.red(shot.getPixel(i, it)) > 150 } } }
        assertTrue(ink(20, 152) > 0 && ink(170, 152) > 0)
        assertEquals(0, ink(100, 352))

        assertNull(tap(a, 150, 290))
        assertEquals("丙", tap(a, 220, 90)!!.contentView.findViewById<TextView>(R.id.checkName).text)
        val window = tap(a, 70, 90)!!.contentView
        assertEquals("甲 公司", window.findViewById<TextView>(R.id.checkCompany).text)
        window.findViewById<View>(R.id.checkInfo).performClick()
        val details = shadowOf(a).nextStartedActivity
        assertEquals(PersonDetailsActivity::class.java.name, details.component!!.className)
        assertEquals(jia.id, details.getLongExtra("id", 0))
    }

    @Test
    fun unreadablePhotoAndRefusedLicence() {
        val bad = dir.newFile("bad.jpg").apply { writeText("no image") }
        PhotoFaceActivity.start(home, bad.path)
        val broken = Robolectric.buildActivity(PhotoFaceActivity::class.java, shadowOf(home).nextStartedActivity).create().get()
        assertEquals("该图片已损坏, 无法进行识别", ShadowToast.getTextOfLatestToast())
        assertTrue(broken.isFinishing)

        // the licence switch left off: the photo is drawn but no face is found
        val file = dir.newFile("p.png")
        file.outputStream().use { faces(300, 400, Rect(20, 30, 120, 150)).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val a = open(file.path)
        a.findViewById<View>(R.id.addPerson).performClick()
        assertEquals("没有识别出人脸, 请换一张图片重试", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)

        // leaving while the photo is drawn: surfaceDestroyed clears the holder and waits, the canvas is still posted
        open(file.path) { p, h -> Thread { p.surfaceDestroyed(h) }.apply { start(); while (state != Thread.State.WAITING) Thread.sleep(5) } }
    }
}
