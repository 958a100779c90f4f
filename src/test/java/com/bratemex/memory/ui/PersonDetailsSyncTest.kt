/*
 * Robolectric tests of PersonDetailsActivity. They cover syncing a saved contact into the address
 * book, closing when the contact is gone, face-bag contacts whose head image is fetched over HTTP
 * and which cannot be updated, and editing through AddPersonActivity2 back into the same database
 * row. Each screen is opened through the activity's own start helper from a host activity. Sync
 * confirms its dialog and then polls for the result toast. registerAddressBook, faceCrop and
 * addressBookRows come from the utils package.
 */
package com.bratemex.memory.ui

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.WRITE_CONTACTS
import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import androidx.appcompat.app.AlertDialog
import com.bratemex.memory.R
import com.bratemex.memory.dao.Contacts
import com.bratemex.memory.ui.addPerson.AddPersonActivity2
import com.bratemex.memory.utils.DaoUtils
import com.bratemex.memory.utils.registerAddressBook
import com.bratemex.memory.utils.faceCrop
import com.bratemex.memory.utils.addressBookRows
import com.sun.net.httpserver.HttpServer
import kotlinx.android.synthetic.main.activity_add_person2.*
import kotlinx.android.synthetic.main.activity_person_info.*
import kotlinx.android.synthetic.main.item_foot_add_person.view.*
import kotlinx.android.synthetic.main.item_head_add_person.view.*
import kotlinx.android.synthetic.main.item_phone_add_person.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class PersonDetailsSyncTest {
    /**
     * A bare host activity; the Intents it starts are replayed into the screens under test.
     */
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun details(start: (Activity) -> Unit): PersonDetailsActivity {
        start(host)
        // Building from the host's next started Intent keeps whatever extras start or
        // startByFaceBag put on it.
        return Robolectric.buildActivity(PersonDetailsActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    private fun syncConfirmed(a: PersonDetailsActivity, toast: String = "同步联系人成功") {
        // Both contact permissions are granted before the sync button is clicked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CONTACTS, WRITE_CONTACTS)
        a.sync.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Polls up to 501 times at 10 ms apart (about 5 s), running queued main-looper work each
        // time, until the expected toast appears.
        for (i in 0..500) { ShadowLooper.idleMainLooper(); if (ShadowToast.getTextOfLatestToast() == toast) break; Thread.sleep(10) }
        // Fails with the last toast shown if the expected one never came.
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun syncWritesContactToPhone() {
        registerAddressBook()
        // phone and email are comma-separated, and each entry becomes its own address-book row.
        val c = Contacts(name = "张三", phone = "111,222", email = "a@x.cn,b@x.cn", company = "甲", job = "经理",
            address = "北京", imageUrl = faceCrop()).apply { save() }
        syncConfirmed(details { PersonDetailsActivity.start(it, c.id) })
        // The name gains the suffix (来自电子记忆), company and job share one organization row, and the
        // photo row records the crop's size, 40x60.
        assertEquals(listOf("name|张三(来自电子记忆)|null", "phone_v2|111|null", "phone_v2|222|null", "email_v2|a@x.cn|null",
            "email_v2|b@x.cn|null", "organization|甲|经理", "postal-address_v2|北京|null", "photo|40x60"), addressBookRows())
    }

    @Test
    fun detailsOfADeletedContactCloseTheScreen() {
        val c = Contacts(name = "张三", imageUrl = faceCrop()).apply { save() }
        DaoUtils.deleteContacts(c.id)
        // The contact is deleted before the screen opens, so the activity is expected to finish
        // right after setup.
        assertTrue(details { PersonDetailsActivity.start(it, c.id) }.isFinishing)
    }

    @Test
    fun faceBagContactSyncsFetchedImageAndCannotBeUpdated() {
        registerAddressBook()
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Port 0 lets the system pick a free loopback port, which url then reads back.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/h.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { o -> o.write(png) } }
        server.start()
        try {
            val url = "http://${server.address.address.hostAddress}:${server.address.port}/h.png"
            // none.png has no context on the server, so the image fetch fails and sync must report
            // failure.
            syncConfirmed(details { PersonDetailsActivity.startByFaceBag(it, Contacts(name = "吴", faceBagCode = "FB1",
                imageUrl = url.replace("h.png", "none.png"))) }, "同步联系人失败")
            val a = details { PersonDetailsActivity.startByFaceBag(it, Contacts(name = "周", faceBagCode = "FB1", imageUrl = url)) }
            // A face-bag contact's update button is drawn gray, and its click starts no editor.
            assertEquals(a.getColor(R.color.gray), (a.update.background as GradientDrawable).color!!.defaultColor)
            a.update.performClick()
            assertNull(shadowOf(a).nextStartedActivity)
            syncConfirmed(a)
            // Only 周's rows are present, so the failed 吴 sync wrote none. Here the name has no
            // suffix, the null company and address still produce rows, and the photo is the
            // fetched 30x20 PNG.
            assertEquals(listOf("name|周|null", "organization|null|null", "postal-address_v2|null|null", "photo|30x20"), addressBookRows())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun updateEditsTheSameRow() {
        // Every text field is set, along with feature and spell, so the check can show that saving
        // keeps the id, spell and feature.
        val c = Contacts(name = "张三", label = "", phone = "111,222", email = "", company = "甲", branch = "", job = "",
            address = "", remark = "", imageUrl = faceCrop(), feature = "f1", spell = "Z").apply { save() }
        val d = details { PersonDetailsActivity.start(it, c.id) }
        d.update.performClick()
        val a = Robolectric.buildActivity(AddPersonActivity2::class.java, shadowOf(d).nextStartedActivity).setup().get()
        // Measured and laid out by hand at 480x3000 so every row's view holder exists before it is
        // looked up.
        val rv = a.bottomRv.apply { measure(0, 0); layout(0, 0, 480, 3000) }
        fun row(i: Int) = rv.findViewHolderForAdapterPosition(i)!!.itemView
        // Row 0 holds the name, and rows 1 and 2 hold one phone each, split from "111,222".
        assertEquals(listOf("张三", "111", "222"), listOf(row(0).inputName, row(1).inputBody, row(2).inputBody).map { it.text.toString() })
        row(0).inputName.apply { requestFocus(); setText("张四") }
        // Row 4 is the footer holding the save button.
        row(4).save.performClick()
        val saved = DaoUtils.getContactsList().single()
        // single() fails if saving inserted a new row instead of editing; the phones are joined
        // back to "111,222".
        assertEquals(listOf(c.id, "张四", "Z", "f1", "111,222"), listOf(saved.id, saved.name, saved.spell, saved.feature, saved.phone))
    }
}
