/*
 * Reads and writes the device address book through the ContactsContract provider, converting
 * between its rows and FaceBean objects. addContacts and updateContents each build a list of
 * ContentProviderOperations and send it in a single applyBatch call. getAllContactsName lists
 * every contact with a sort label. getContactsMoreInfo then fills phones, emails, company and
 * title for one of those beans, using the contactsId and endTime that getAllContactsName stored.
 * Phones and emails travel as one comma-joined string: the readers build it and the writers split
 * it back into one row per piece.
 */
package com.bratemex.memory.utils

import android.content.ContentProviderOperation
import android.content.Context
import android.content.OperationApplicationException
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.RemoteException
import android.provider.ContactsContract

import com.bratemex.memory.bean.FaceBean
import com.bratemex.memory.dao.Contacts

import java.io.ByteArrayOutputStream
import java.io.InputStream

object ContactsUtils {

    /**
     * Inserts a new raw contact with no account, plus its data rows taken from faceBean. A failed
     * batch is logged and reported by toast rather than thrown; only the name step below can
     * throw.
     */
    fun addContacts(context: Context, faceBean: FaceBean) {
        // Order matters here. Operation 0 must be the raw-contact insert, because every later
        // operation gets its RAW_CONTACT_ID through a back reference to result 0.
        val operations = ArrayList<ContentProviderOperation>()
        // 向表中插入
        operations.add(
            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build()
        )
        //添加姓名
        val name = if (faceBean.faceBagCode.isNullOrEmpty()) {
            // Without a faceBagCode, a fixed suffix is appended to the display name. A null name
            // becomes the text null in front of it.
            faceBean.name + "(来自电子记忆)"
        } else {
            // With a faceBagCode the name is used as is; a null name throws here, before any
            // operation is sent.
            faceBean.name!!
        }

        operations.add(
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                    ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0
                ).withValue(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                ).withValue(
                    ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name
                ).build()
        )
        // 插入手机号码
        faceBean.tel?.let { s ->
            if (s.isNotEmpty()) {
                // Each comma-separated piece becomes its own mobile-type phone row. For example,
                // tel "111,222" yields two rows, which is the format getContactsMoreInfo produces.
                val phones = s.split(",")
                for (phone in phones) {
                    operations.add(
                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(
                                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0
                            )
                            .withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                            )
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                            .withValue(
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                            ).build()
                    )
                }
            }
        }
        //插入邮箱
        faceBean.mail?.let { s ->
            if (s.isNotEmpty()) {
                // Emails are split the same way, one email data row per comma-separated piece.
                val emails = s.split(",")
                for (email in emails) {
                    operations.add(
                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(
                                ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0
                            ).withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                            ).withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
                            .build()
                    )
                }
            }
        }
        //插入公司职位
        operations.add(
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                    ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0
                ).withValue(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                ).withValue(
                    ContactsContract.CommonDataKinds.Organization.COMPANY, faceBean.company
                ).withValue(
                    ContactsContract.CommonDataKinds.Organization.TITLE, faceBean.duty
                ).build()
        )
        //插入地址
        operations.add(
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                    ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0
                ).withValue(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
                ).withValue(
                    ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, faceBean.address
                ).build()
        )
        //插入头像

        val uriString = faceBean.uri
        // The photo is optional: a null uri, a stream that cannot be opened or an image that cannot
        // be decoded only leaves the contact without a photo row.
        try {
            val uri: Uri = Uri.parse(uriString!!)
            val inputStream: InputStream? = context.contentResolver.openInputStream(uri)
            val bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream?.close()
            val baos = ByteArrayOutputStream()
            // PNG is lossless, so the compressor ignores the quality argument 10, and the photo
            // row holds the full PNG bytes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 10, baos)
            val photoByte = baos.toByteArray()

            operations.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                        ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, 0
                    ).withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                    )
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photoByte)
                    .build()
            )
        } catch (e: Exception) {
            // Photo failures are only logged; the name, phone, email, organization and address
            // operations are still sent.
            e.printStackTrace()
        }
        // 添加联系人
        try {
            // All operations go in one batch, so the back references to result 0 resolve within
            // it. Any exception from the provider is logged and reported with a failure toast.
            val results = context.contentResolver.applyBatch(
                ContactsContract.AUTHORITY,
                operations
            )
            // results[0] belongs to the raw-contact insert. The text after the last slash of its
            // URI is the new raw contact's row id.
            val jid = results[0].uri.toString()
            val id = jid.substring(jid.lastIndexOf("/") + 1, jid.length)
            ToastUtils.showMsg("同步联系人成功")
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtils.showMsg("同步联系人失败")
        }


    }

    /**
     * Updates existing data rows whose RAW_CONTACT_ID equals contacts.contactsId, one operation
     * per MIME type and one per phone or email row. A missing row is not created; its update just
     * matches nothing. The n-th phone or email row (in row order) gets the n-th comma-separated
     * piece of tel or mail, as addContacts wrote them; a row past the last piece is cleared.
     */
    fun updateContents(context: Context, faceBean: FaceBean, contacts: Contacts) {
        // Every operation here names its rows by selection, so nothing depends on back references.
        // The display name is written as faceBean.name, without the suffix addContacts may add.
        val operations = ArrayList<ContentProviderOperation>()
        //更新姓名
        operations.add(
            ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(
                    ContactsContract.Contacts.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + "=?",
                    arrayOf<String?>(
                        contacts.contactsId.toString(),
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                    )
                ).withValue(
                    ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                    faceBean.name
                ).build()
        )
        //更新手机号
        val phones = faceBean.tel?.split(",")
        // Phone updates are keyed by each row's _ID rather than by RAW_CONTACT_ID, so rows can
        // receive different numbers. A null cursor adds no phone updates, and a null tel sets
        // every number to null.
        context.contentResolver.query(
            ContactsContract.Data.CONTENT_URI, arrayOf(ContactsContract.Data._ID),
            ContactsContract.Contacts.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=?",
            arrayOf(contacts.contactsId.toString(), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE), ContactsContract.Data._ID
        )?.use { phoneRows ->
            while (phoneRows.moveToNext()) {
                // Example: tel "111,222" with rows at positions 0 and 1 sets them to 111 and 222.
                // A third piece with no matching row is dropped, since nothing is inserted.
                operations.add(
                    ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                        .withSelection(
                            ContactsContract.Data._ID + "=?",
                            arrayOf<String?>(phoneRows.getString(0))
                        )
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phones?.getOrNull(phoneRows.position))
                        .withValue(
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                        ).build()
                )
            }
        }
        //更新邮箱
        val emails = faceBean.mail?.split(",")
        // Emails follow the same pattern: read the rows, then update each by _ID. A null mail sets
        // every email row to null.
        context.contentResolver.query(
            ContactsContract.Data.CONTENT_URI, arrayOf(ContactsContract.Data._ID),
            ContactsContract.Contacts.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.CommonDataKinds.Email.MIMETYPE + "=?",
            arrayOf(contacts.contactsId.toString(), ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE), ContactsContract.Data._ID
        )?.use { emailRows ->
            while (emailRows.moveToNext()) {
                operations.add(
                    ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                        .withSelection(
                            ContactsContract.Data._ID + "=?",
                            arrayOf<String?>(emailRows.getString(0))
                        ).withValue(ContactsContract.CommonDataKinds.Email.DATA, emails?.getOrNull(emailRows.position)).build()
                )
            }
        }
        //更新公司职位
        operations.add(
            ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(
                    ContactsContract.Contacts.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.CommonDataKinds.Organization.MIMETYPE + "=?",
                    arrayOf<String?>(
                        contacts.contactsId.toString(),
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                    )
                ).withValue(
                    ContactsContract.CommonDataKinds.Organization.COMPANY, faceBean.company
                ).withValue(
                    ContactsContract.CommonDataKinds.Organization.TITLE, faceBean.duty
                ).build()
        )
        //更新地址
        operations.add(
            ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(
                    ContactsContract.Contacts.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE + "=?",
                    arrayOf<String?>(
                        contacts.contactsId.toString(),
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
                    )
                ).withValue(
                    ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                    faceBean.address
                ).build()
        )
        // The batch is sent once, after both queries have run. A RemoteException is logged and
        // shown as a toast, an OperationApplicationException is only logged, and any other
        // exception propagates to the caller.
        try {
            context.contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)
        } catch (e: RemoteException) {
            e.printStackTrace()
            ToastUtils.showMsg("更新联系人失败")
        } catch (e: OperationApplicationException) {
            e.printStackTrace()
        }


    }

    /**
     * Returns one bean per aggregate contact, with name, contactsId, label and endTime set, sorted
     * by label. A null cursor throws at the !! on the first loop check.
     */
    fun getAllContactsName(context: Context): List<FaceBean> {
        val faceBeanList: MutableList<FaceBean> = ArrayList()
        val CONTACT_URI = ContactsContract.Contacts.CONTENT_URI// 联系人内容提供者的uri
        // Null projection, selection and sort order: every column of every contact comes back in
        // provider order, before the sort below.
        val contacts = context.contentResolver.query(CONTACT_URI, null, null, null, null)
        while (contacts!!.moveToNext()) {
            val faceBean = FaceBean()
            val contactsId = contacts.getString(
                contacts.getColumnIndex(ContactsContract.Contacts._ID)
            )
            val name = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
            // rawId is read from the same _ID column as contactsId, so both hold the aggregate
            // contact id.
            val rawId = contacts.getString(
                contacts.getColumnIndex(ContactsContract.Contacts._ID)
            )
            // A null or empty display name is stored as an empty string and also leaves the label
            // empty.
            faceBean.name = if (name.isNullOrEmpty()) "" else name
            faceBean.contactsId = contactsId.toLong()
            var sortKey = ""
            if (!name.isNullOrEmpty()) {
                // Only the first character is passed to StringUtil.getPinYinOne, and its result
                // becomes the label used for sorting.
                val c = name.substring(0, 1)
                sortKey = StringUtil.getPinYinOne(c)

            }
            faceBean.label = sortKey

            // endTime carries the contact _ID again; getContactsMoreInfo reads it back as the
            // CONTACT_ID for its organization query.
            faceBean.endTime = rawId.toLong()
            faceBeanList.add(faceBean)
        }
        contacts.close()
        // Labels are compared with String.compareTo, so ordering is by UTF-16 code units and
        // case-sensitive. Empty labels sort first, and ties keep provider order because the sort
        // is stable.
        faceBeanList.sortWith { faceBean1: FaceBean, faceBean2: FaceBean ->
            faceBean1.label!!.compareTo(
                faceBean2.label!!
            )
        }
        return faceBeanList
    }

    /**
     * Fills tel, mail, company and duty of a bean that already holds contactsId and endTime, as
     * set by getAllContactsName. A null cursor from any of the three queries throws at its !!.
     */
    fun getContactsMoreInfo(context: Context, faceBean: FaceBean) {
        val contentResolver = context.contentResolver
        val phoneList = StringBuffer()
        val mailList = StringBuffer()
        // Phones and emails are matched by CONTACT_ID, so rows from every raw contact merged into
        // this contact are included.
        val phoneCursor = contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            null,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + faceBean.contactsId,
            null,
            null
        )
        while (phoneCursor!!.moveToNext()) {
            val number = phoneCursor.getString(
                phoneCursor.getColumnIndex(
                    ContactsContract.CommonDataKinds.Phone.NUMBER
                )
            )
            // Spaces are removed from each number; for example, "138 0000 1111" becomes
            // "13800001111".
            val phone = number.replace(" ", "")
            phoneList.append(phone)
            phoneList.append(",")
        }
        phoneCursor.close()
        // Pieces are joined as "a,b," and the trailing comma is cut, giving "a,b". No rows gives
        // an empty string. This is the comma format that addContacts and updateContents split.
        faceBean.tel = if (phoneList.toString().isEmpty()) "" else phoneList.toString().substring(
            0,
            phoneList.length - 1
        )
        // 电子邮件
        val emailCursor = contentResolver.query(
            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
            null,
            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + faceBean.contactsId,
            null,
            null
        )
        while (emailCursor!!.moveToNext()) {
            val emailAddress = emailCursor.getString(
                emailCursor.getColumnIndex(
                    ContactsContract.CommonDataKinds.Email.DATA
                )
            )
            mailList.append(emailAddress)
            mailList.append(",")
        }

        emailCursor.close()
        // The same trimming as tel applies; email text is kept as stored, spaces included.
        faceBean.mail = if (mailList.toString().isEmpty()) "" else mailList.toString().substring(
            0,
            mailList.length - 1
        )
        // 获取公司 职位
        val whereArr = arrayOf(
            faceBean.endTime.toString(),
            ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
        )
        // CONTACT_ID is matched against endTime, which getAllContactsName filled with the contact
        // _ID.
        val organizationCursor = contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            null,
            ContactsContract.CommonDataKinds.Organization.CONTACT_ID + " = ? AND " +
                    ContactsContract.CommonDataKinds.Organization.MIMETYPE + " = ?",
            whereArr,
            null
        )
        // Only the first organization row is used. With no row, company and duty keep whatever
        // values the bean already had.
        if (organizationCursor!!.moveToFirst()) {
            val company = organizationCursor.getString(
                organizationCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY)
            )
            faceBean.company = if (company.isNullOrEmpty()) "" else company
            val duty = organizationCursor.getString(
                organizationCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE)
            )
            faceBean.duty = if (duty.isNullOrEmpty()) "" else duty
        }
        organizationCursor.close()
    }
}
