package com.bratemex.memory.bean

import android.graphics.Bitmap
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * 一张人脸及其匹配到的联系人信息. bmp is the face crop: it goes into a Parcel but never into JSON
 * (transient); the saved face JSON carries the crop's file uri instead.
 */
@Parcelize
class FaceBean(
    var id: Long = 0,//联系人数据库id, 未识别为-1
    var name: String? = null,
    var tel: String? = null,
    var label: String? = null,
    var address: String? = null,
    var mail: String? = null,
    var company: String? = null,
    var department: String? = null,
    var duty: String? = null,
    var remark: String? = null,
    var uri: String? = null,//人脸图片uri
    var faceBagCode: String? = null,
    var contactsId: Long = 0,//手机通讯录联系人id
    var endTime: Long = 0,
    var face: ByteArray? = null,//人脸特征数据
    @Transient var bmp: Bitmap? = null
) : Parcelable
