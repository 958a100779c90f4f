// Stand-in for the phone's address book, the system contacts provider (authority com.android.contacts),
// which the JVM host lacks: raw contacts and their data rows (mimetype, raw_contact_id, data1..data15) in
// SQLite, answering the inserts, updates and queries the app makes. Each raw contact is its own contact
// (contact_id = raw_contact_id). Tests register it: Robolectric.setupContentProvider(ContactsProviderStub::class.java, "com.android.contacts").
package contacts

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName

class ContactsProviderStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    // data/phones and data/emails are the data rows of one mimetype
    private val kinds = mapOf("data/phones" to Phone.CONTENT_ITEM_TYPE, "data/emails" to Email.CONTENT_ITEM_TYPE)

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type, account_name)")
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype, " +
                (1..15).joinToString { "data$it" } + ")")
        db.execSQL("CREATE VIEW view_data AS SELECT *, raw_contact_id AS contact_id FROM data")
        // display_name is the contact's name row
        db.execSQL("CREATE VIEW contacts AS SELECT raw_contacts._id AS _id, data1 AS display_name FROM raw_contacts " +
                "LEFT JOIN data ON raw_contact_id = raw_contacts._id AND mimetype = '${StructuredName.CONTENT_ITEM_TYPE}'")
        return true
    }

    private fun path(uri: Uri) = uri.path!!.trim('/')

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val path = path(uri)
        val kind = kinds[path] ?: return db.query(if (path == "contacts") "contacts" else "view_data",
            projection, selection, args, null, null, sortOrder)
        val where = listOfNotNull(selection?.let { "($it)" }, "mimetype = ?").joinToString(" AND ")
        return db.query("view_data", projection, where, (args ?: arrayOf()) + kind, null, null, sortOrder)
    }

    // An insert into raw_contacts answers ".../raw_contacts/<id>", which later operations refer back to
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insert(if (path(uri) == "raw_contacts") "raw_contacts" else "data", null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        db.update("data", values, selection, args)

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = throw UnsupportedOperationException()

    override fun getType(uri: Uri): String? = null
}
