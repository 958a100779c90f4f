/*
 * Wraps LitePal queries on the Contacts and Picture tables and exposes one app-private
 * SharedPreferences file. Contact lists are ordered by the spell column.
 */
package com.bratemex.memory.utils

import android.app.Activity

import com.bratemex.memory.App
import com.bratemex.memory.dao.Contacts
import com.bratemex.memory.dao.Picture

import org.litepal.LitePal

object DaoUtils {
    /**
     * The file is opened on first access, so App.appContext must be set before then.
     */
    val sp by lazy { App.appContext.getSharedPreferences("faceSp",Activity.MODE_PRIVATE)}

    fun getContactsList(): ArrayList<Contacts> {
        return LitePal.order("spell").find(Contacts::class.java) as ArrayList<Contacts>
    }

    fun getPicturesByPath(path: String): List<Picture> {
        return LitePal.where("path = ?", path).find(Picture::class.java)
    }

    fun getContactById(id: Long): Contacts? {
        return LitePal.where("id = ?", id.toString()).findFirst(Contacts::class.java)
    }

    fun deleteContacts(id: Long) {
        LitePal.delete(Contacts::class.java, id)
    }

    fun searchContacts(keywords: String): ArrayList<Contacts> {
        // Each keyword is wrapped as %keyword% for a substring LIKE match over six columns, so
        // "li" matches any field containing li. A % or _ in the keywords acts as a wildcard.
        return LitePal.where(
            "name like ? or phone like ? or email like ? or company like ? or branch like ? or job like ?",
            "%$keywords%",
            "%$keywords%",
            "%$keywords%",
            "%$keywords%",
            "%$keywords%",
            "%$keywords%"
        ).order("spell").find(Contacts::class.java
        ) as ArrayList<Contacts>
    }

}
