/*
 * Tests of copying FaceBean data into the system address book through ContactsUtils, using
 * ContactsProviderStub as the provider. faceCrop and registerAddressBook are top-level, so the
 * tests in the other packages share them. addressBookRows turns each data row into a short string,
 * so a whole address book can be compared as one list.
 */
package com.bratemex.memory.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.ContactsContract.Data
import com.bratemex.memory.App
import com.bratemex.memory.bean.FaceBean
import com.bratemex.memory.dao.Contacts
import contacts.ContactsProviderStub
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** A 40x60 face crop saved as the app saves crops; its file uri. */
fun faceCrop(): String = FileUtils.saveBitmap(Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888)).toString()

/**
 * The stub is registered under the contacts authority, so ContactsContract uris resolve to it.
 */
fun registerAddressBook() = Robolectric.setupContentProvider(ContactsProviderStub::class.java, "com.android.contacts")

/** The address book's data rows as "kind|data1|data4"; a photo row as "photo|<width>x<height>". */
fun addressBookRows(): List<String> = App.appContext.contentResolver.query(Data.CONTENT_URI, null, null, null, null)!!.use { c ->
    generateSequence { c.takeIf { it.moveToNext() } }.map {
        // Keeps only the mimetype's last segment, for example phone_v2 or email_v2.
        val kind = it.getString(it.getColumnIndex("mimetype")).substringAfterLast('/')
        // For a photo row, the image bytes in data15 are decoded to give the stored size.
        if (kind == "photo") it.getBlob(it.getColumnIndex("data15")).let { b ->
            BitmapFactory.decodeByteArray(b, 0, b.size).run { "photo|${width}x$height" } }
        else "$kind|${it.getString(it.getColumnIndex("data1"))}|${it.getString(it.getColumnIndex("data4"))}"
    }.toList()
}

@RunWith(RobolectricTestRunner::class)
class ContactsUtilsTest {
    @Test
    fun updateContentsRewritesThePhoneContactsRows() {
        registerAddressBook()
        val ctx = App.appContext
        ContactsUtils.addContacts(ctx, FaceBean(name = "王五", tel = "1,2", mail = "a@x.cn,c@x.cn", company = "甲", duty = "员",
            address = "旧址", faceBagCode = "FB1", uri = faceCrop()))
        // The contact's address-book id is read back so updateContents can target it.
        val id = ContactsUtils.getAllContactsName(ctx).single().contactsId
        ContactsUtils.updateContents(ctx, FaceBean(name = "王六", tel = "3,4", mail = "b@x.cn,d@x.cn", company = "乙", duty = "总",
            address = "新址"), Contacts(contactsId = id))
        // each phone and email row takes its own piece of the list
        assertEquals(listOf("name|王六|null", "phone_v2|3|null", "phone_v2|4|null", "email_v2|b@x.cn|null",
            "email_v2|d@x.cn|null", "organization|乙|总", "postal-address_v2|新址|null", "photo|40x60"), addressBookRows())
    }

    @Test
    fun addContactsWithoutAReadablePhotoStillAddsTheContact() {
        registerAddressBook()
        val dir = App.appContext.cacheDir
        val text = File(dir, "a.jpg").apply { writeText("not an image") }
        // A null uri, a missing file and a file that is not an image each still add the name,
        // organization and address rows, with no photo row.
        for (uri in listOf(null, Uri.fromFile(File(dir, "none.jpg")).toString(), Uri.fromFile(text).toString()))
            ContactsUtils.addContacts(App.appContext, FaceBean(name = "李", faceBagCode = "FB1", uri = uri))
        assertEquals(List(3) { listOf("name|李|null", "organization|null|null", "postal-address_v2|null|null") }.flatten(),
            addressBookRows())
    }
}
