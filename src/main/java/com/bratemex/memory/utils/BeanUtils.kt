/*
 * Copies a stored Contacts record into a new FaceBean, field by field. Some fields are renamed on
 * the way: phone goes to tel, email to mail, branch to department, job to duty and imageUrl to
 * uri.
 */
package com.bratemex.memory.utils

import com.bratemex.memory.bean.FaceBean
import com.bratemex.memory.dao.Contacts

object BeanUtils {

    fun contactsToFaceBean(contacts: Contacts) = FaceBean().apply {
        this.name = contacts.name
        this.tel = contacts.phone
        this.label = contacts.label
        this.address = contacts.address
        this.mail = contacts.email
        this.company = contacts.company
        this.department = contacts.branch
        this.duty = contacts.job
        this.remark = contacts.remark
        this.uri = contacts.imageUrl
        this.id = contacts.id
        this.contactsId = contacts.contactsId
        this.faceBagCode = contacts.faceBagCode
    }
}
