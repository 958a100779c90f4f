package com.bratemex.memory.dao

import org.litepal.crud.LitePalSupport
import java.io.Serializable

/**
 * 保存的联系人. phone and email hold comma-separated lists; spell is the pinyin initial of the
 * name that the list sorts and groups by.
 */
class Contacts(
    var id: Long = 0,
    var name: String? = null,
    var label: String? = null,
    var phone: String? = null,
    var email: String? = null,
    var company: String? = null,
    var branch: String? = null,//部门
    var job: String? = null,//职位
    var address: String? = null,
    var remark: String? = null,
    var imageUrl: String? = null,
    var faceBagCode: String? = null,//脸谱包编号, 非空时不可修改删除
    var feature: String? = null,
    var time: String? = null,
    var spell: String? = null,
    var contactsId: Long = 0,//手机通讯录中的id
    var face: ByteArray? = null//人脸特征数据
) : LitePalSupport(), Serializable
