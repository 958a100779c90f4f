/*
 * Robolectric test that saves two contacts and launches MainActivity. It checks the title and the
 * list's item count, and that Alice (spell A) sorts before 张三 (spell Z). It then draws the whole
 * window into target/home.png.
 */
package com.bratemex.memory

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bratemex.memory.dao.Contacts
import org.junit.Assert.assertEquals
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherShowsSavedContacts() {
        Contacts(name = "张三", spell = "Z", company = "甲").save()
        Contacts(name = "Alice", spell = "A").save()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Runs any tasks still queued on the main looper before the views are asserted.
        ShadowLooper.idleMainLooper()
        assertEquals("电子记忆", activity.findViewById<TextView>(R.id.titleText).text)
        val rv = activity.findViewById<RecyclerView>(R.id.contacts)
        assertEquals(2, rv.adapter!!.itemCount)
        // Position 0 is expected to be Alice because her spell "A" comes before "Z".
        assertEquals("Alice", rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.name).text)
        // 首页截图: target/home.png
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        FileOutputStream("target/home.png").use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Drives the activity through the rest of its lifecycle so its fragment is torn down
        // before the next test.
        controller.pause().stop().destroy()
    }
}
