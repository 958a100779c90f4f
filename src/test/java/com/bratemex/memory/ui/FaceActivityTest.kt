/*
 * Robolectric tests that drive FaceActivity's live camera screen. Preview frames are pushed
 * through the shadow camera, faces are tracked and matched against saved contacts, and the
 * add-person button writes the found faces to the face file. ShadowYuvImage supplies the
 * NV21-to-JPEG encoding, so frames can become crops. recognise() wraps one overlay-surface
 * lifetime around a frame and polls until the reported faces and FaceView's boxes meet the
 * caller's condition. FaceSdk.licensed is switched on per test and reset afterwards.
 */
package com.bratemex.memory.ui

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.YuvImage
import android.hardware.Camera
import android.net.Uri
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.widget.TextView
import com.arcsoft.FaceSdk
import com.bratemex.memory.App
import com.bratemex.memory.R
import com.bratemex.memory.bean.FaceBean
import com.bratemex.memory.ui.addPerson.AddPersonActivity2
import com.bratemex.memory.utils.DaoUtils
import com.bratemex.memory.view.FaceView
import com.guo.android_extend.image.ImageConverter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.OutputStream

/** The platform's NV21 -> JPEG encoder behind YuvImage.compressToJpeg, which Robolectric lacks (BT.601). */
@Implements(YuvImage::class)
class ShadowYuvImage {
    companion object {
        @JvmStatic @Implementation
        fun nativeCompressToJpeg(yuv: ByteArray, format: Int, w: Int, h: Int, offsets: IntArray, strides: IntArray,
                                 quality: Int, out: OutputStream, storage: ByteArray): Boolean {
            // One ARGB pixel per luma sample, with k running row by row; for w = 320, k = 645
            // gives x = 5, y = 2.
            val px = IntArray(w * h) { k ->
                val x = k % w; val y = k / w; val c = offsets[1] + y / 2 * strides[1] + (x and 1.inv())
                // Fixed-point luma: 298/256 ≈ 1.164 stretches the 16..235 range, and +128 rounds
                // the later shift by 8. For example, Y = 16 gives l = 128.
                val l = 298 * ((yuv[offsets[0] + y * strides[0] + x].toInt() and 0xff) - 16) + 128
                // NV21 interleaves V before U, so the byte at c is V and the next is U; both are
                // centred on 128.
                val v = (yuv[c].toInt() and 0xff) - 128; val u = (yuv[c + 1].toInt() and 0xff) - 128
                // Adds one channel's chroma term, drops the 8 fraction bits and clamps to 0..255.
                // With l = 128 and zero chroma, each channel is 128 shr 8 = 0, which is black.
                val ch = { n: Int -> ((l + n) shr 8).coerceIn(0, 255) }
                // R = l + 409V, G = l − 100U − 208V, B = l + 516U: the BT.601 coefficients scaled
                // by 256.
                Color.rgb(ch(409 * v), ch(-100 * u - 208 * v), ch(516 * u))
            }
            // Returns whether compress wrote the JPEG into the caller's stream, standing in for
            // the native call's result.
            return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, out)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowYuvImage::class])
class FaceActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Resets the switch after each test so a later test does not start with a licensed FaceSdk.
     */
    @After fun off() { FaceSdk.licensed = false }

    /**
     * Unchecked cast to the caller's type. getDeclaredField only sees fields declared on the
     * runtime class itself, so a field declared in a superclass throws NoSuchFieldException.
     */
    private fun <T> Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    /** Runs the overlay surface's life (engines and recognition loop) around feeding one frame to the camera. */
    private fun recognise(a: FaceActivity, frame: ByteArray, then: () -> Unit = {}, done: (List<FaceBean>) -> Boolean) {
        val fv = a.findViewById<FaceView>(R.id.faceView)
        // The fake holder Robolectric hands to the SurfaceView's callbacks; calling them by hand
        // stands in for the surface being created and destroyed.
        val overlay = shadowOf(fv.findViewById<SurfaceView>(R.id.surface)).fakeSurfaceHolder
        overlay.callbacks.forEach { it.surfaceCreated(overlay) }
        // Delivers the frame to the camera's preview callback as if the hardware had produced it.
        shadowOf(fv.field<Camera>("camera")).invokePreviewCallback(frame)
        val reported = a.field<MutableList<FaceBean>>("faceBeans")
        // The list is copied while holding its own monitor, so done() sees a snapshot rather than
        // a list another thread may be changing. The wait also needs FaceView to hold at least one
        // box.
        waitFor { done(synchronized(reported) { reported.toList() }) && fv.field<List<Rect>>("nowRect").isNotEmpty() }
        // Runs while the surface is still alive, before surfaceDestroyed ends the round.
        then()
        overlay.callbacks.forEach { it.surfaceDestroyed(overlay) }
    }

    private fun add(a: Activity): Array<FaceBean> {
        a.findViewById<View>(R.id.addPerson).performClick()
        // Add person must open AddPersonActivity2; the faces it passes on are read back from the
        // saved face file.
        assertEquals(AddPersonActivity2::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        return savedFaces()
    }

    @Test
    fun liveFacesTrackedRecognisedAndAdded() {
        // Camera 0 is a back camera mounted at 90°, and camera 1 a front camera at 270°, so
        // switching has a second camera to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { orientation = 90 })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT; orientation = 270 })
        DaoUtils.sp.edit().clear().commit() // the lazy prefs outlive a test: Robolectric keeps app classes loaded
        FaceSdk.licensed = true
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val home = Robolectric.buildActivity(Activity::class.java).create().get()
        FaceActivity.start(home)
        // Replays the Intent that start() fired, so any extras it adds reach the built activity.
        val c = Robolectric.buildActivity(FaceActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        val a = c.get()
        // The first-visit mask shows because the prefs were cleared above.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.maskGroup).visibility)

        val fv = a.findViewById<FaceView>(R.id.faceView)
        // Robolectric never makes a TextureView surface available, so the listener is called by
        // hand; the back camera must then be previewing.
        fv.findViewById<TextureView>(R.id.texture).surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 320, 470)
        val back = fv.field<Camera>("camera")
        assertTrue(shadowOf(back).isPreviewing)
        a.findViewById<View>(R.id.switchCamera).performClick()
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        // Switching releases the old camera and starts preview on the other; a second click
        // returns to camera 0.
        assertTrue(shadowOf(back).isReleased && shadowOf(fv.field<Camera>("camera")).isPreviewing)
        a.findViewById<View>(R.id.switchCamera).performClick()
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        a.findViewById<View>(R.id.addPerson).performClick()
        // With no face yet, add person only toasts.
        assertEquals("未识别到人脸", ShadowToast.getTextOfLatestToast())

        // a 320x240 preview frame with faces A, B, C; no contacts yet, so all are kept as unknown
        val bmp = faces(320, 240, Rect(15, 60, 95, 170), Rect(120, 60, 200, 170), Rect(225, 60, 305, 170))
        // NV21 takes a full luma plane plus a half-size interleaved chroma plane: 76800 + 38400 =
        // 115200 bytes for 320x240.
        val frame = ByteArray(320 * 240 * 3 / 2).also { ImageConverter().apply { initial(320, 240, 2050); convert(bmp, it) } }
        recognise(a, frame) { it.size == 3 }
        val found = add(a)
        for (f in found) {
            // Unknown faces are saved with id −1 and empty name and company.
            assertEquals(listOf(-1L, "", ""), listOf(f.id, f.name, f.company))
            assertTrue(File(Uri.parse(f.uri).path!!).length() > 0)
        }

        // 甲 is face A itself, 乙 (listed first) only resembles it; 丙 scores 0.65 on B, 丁 0.55 on C
        val jia = saveContact("甲", "J", found[0])
        saveContact("乙", "A", found[0], 0.7)
        val bing = saveContact("丙", "B", found[1], 0.65)
        saveContact("丁", "D", found[2], 0.55)
        c.pause().resume()
        // After the contacts are saved and the activity is cycled through pause and resume, face A
        // must be named 甲, not 乙, who is listed first but scores only 0.7.
        recognise(a, frame) { it.firstOrNull()?.name == "甲" }

        // a tap on face A opens the info window, then the details; FaceView hit-tests each box turned by the
        // camera's 90° about the overlay's centre and moved by (-500, -550); A's centre in the frame is (55, 115)
        val s = fv.findViewById<View>(R.id.surface)
        // A frame point (px, py) maps to ((w+h)/2 − py, (h−w)/2 + px) on a w x h overlay, then
        // shifts by (−500, −550). For A's centre (55, 115) that gives x = (w+h)/2 − 615 and y =
        // (h−w)/2 − 495.
        val x = (s.width + s.height) / 2f - 115 - 500; val y = (s.height - s.width) / 2f + 55 - 550
        fv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        // A down, then an up 10 ms later at the same point, makes one tap.
        fv.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0))
        val window = shadowOf(app).latestPopupWindow.contentView
        assertEquals("甲", window.findViewById<TextView>(R.id.checkName).text)
        window.findViewById<View>(R.id.checkInfo).performClick()
        val details = shadowOf(a).nextStartedActivity
        assertEquals(PersonDetailsActivity::class.java.name, details.component!!.className)
        // The details screen receives the matched contact's id as the "id" extra.
        assertEquals(jia.id, details.getLongExtra("id", 0))
        // The hand-off expects 甲's and 丙's ids and −1 for face C, so 丙's 0.65 counts as a match
        // and 丁's 0.55 does not.
        assertEquals(listOf(jia.id, bing.id, -1L), add(a).map { it.id })
        c.pause().stop().destroy()

        // the first-visit mask does not show again
        val again = Robolectric.buildActivity(FaceActivity::class.java).setup()
        // The mask stays hidden once a visit has been recorded.
        assertEquals(View.GONE, again.get().findViewById<View>(R.id.maskGroup).visibility)
        again.pause().stop().destroy()
    }

    @Test
    fun recognisedFaceLeavingIsNoLongerFound() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { orientation = 90 })
        FaceSdk.licensed = true
        val a = Robolectric.buildActivity(FaceActivity::class.java).setup().get()
        val fv = a.findViewById<FaceView>(R.id.faceView)
        fv.findViewById<TextureView>(R.id.texture).surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 320, 470)
        // Holds the size and isFind flag of the most recent face report.
        var last: Pair<Int, Boolean>? = null
        // Delegation by the activity forwards every other GetFaceCallback method to it; only
        // getFace is wrapped, and it still passes each report on.
        fv.setGetFaceCallback(object : FaceView.GetFaceCallback by a {
            override fun getFace(bean: List<FaceBean>, isFind: Boolean) { last = bean.size to isFind; a.getFace(bean, isFind) }
        })
        val nv21 = { b: Bitmap -> ByteArray(320 * 240 * 3 / 2).also { ImageConverter().apply { initial(320, 240, 2050); convert(b, it) } } }
        val frame = nv21(faces(320, 240, Rect(120, 60, 200, 170)))
        recognise(a, frame) { it.size == 1 }
        saveContact("甲", "J", a.field<List<FaceBean>>("faceBeans")[0])
        // The contact is saved from the face just reported; App.mFaceDB.loadFaces runs before the
        // second round.
        App.mFaceDB.loadFaces()
        // the recognised person then leaves the camera view: a frame with no face
        recognise(a, frame, {
            // Inside the second round, the last report was one face with isFind true.
            assertEquals(1 to true, last)
            // A frame of background only follows, and the report must turn into zero faces with
            // isFind false.
            shadowOf(fv.field<Camera>("camera")).invokePreviewCallback(nv21(faces(320, 240)))
            waitFor { last == 0 to false }
        }) { it.firstOrNull()?.name == "甲" }
    }
}
