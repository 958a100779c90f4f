/*
 * Holds the face recognition engine and an in-memory list of registered contacts, each with its
 * face feature. The constructor initializes the engine with appId and fr_key and reads the SDK
 * version only when the returned code is 0. loadFaces then rebuilds the list from the stored
 * contacts, one feature per contact. The list is a snapshot, so changes to the stored contacts
 * show up only after loadFaces is called again.
 */
package com.bratemex.memory.bean

import com.arcsoft.facerecognition.AFR_FSDKEngine
import com.arcsoft.facerecognition.AFR_FSDKFace
import com.arcsoft.facerecognition.AFR_FSDKVersion
import com.bratemex.memory.dao.Contacts
import com.bratemex.memory.utils.DaoUtils

class FaceDB2 {
    //虹软人脸识别SDK版本信息
    var mFRVersion: AFR_FSDKVersion = AFR_FSDKVersion()
    var mRegister: MutableList<FaceRegister> = ArrayList()//已注册联系人人脸的集合
    var mFREngine: AFR_FSDKEngine? = AFR_FSDKEngine()//虹软人脸识别引擎

    init {
        //初始化人脸识别引擎，返回的错误码为0说明初始化成功
        val error = mFREngine!!.AFR_FSDK_InitialEngine(appId, fr_key)
        // On a nonzero code the engine object still exists, but mFRVersion keeps its default
        // contents.
        if (error.code == 0) {
            //获取SDK版本信息
            mFREngine!!.AFR_FSDK_GetVersion(mFRVersion)
        }
    }

    //写死的key
    companion object {
        @JvmField
        var appId = "YOUR_APP_ID"
        @JvmField
        var ft_key = "YOUR_FT_KEY"
        @JvmField
        var fd_key = "YOUR_FD_KEY"
        @JvmField
        var fr_key = "YOUR_FR_KEY"
        @JvmField
        var age_key = "YOUR_AGE_KEY"
        @JvmField
        var gender_key = "YOUR_GENDER_KEY"
    }

    //人脸加载---->储存联系人信息
    fun loadFaces() {
        //mRegister储存的是每个联系人的信息和人脸特征
        mRegister.clear()
        // Each stored contact yields exactly one FaceRegister; a contact whose name is null makes
        // the !! below throw, leaving only the earlier contacts in the list.
        for (contacts in DaoUtils.getContactsList()) {
            val fr = FaceRegister(
                contacts.name!!,
                contacts.label,
                contacts.phone,
                contacts.address,
                contacts.email,
                contacts.company,
                contacts.branch,
                contacts.job,
                contacts.remark,
                contacts.faceBagCode,
                contacts.id.toLong()
            )
            //保存该联系人的人脸特征
            fr.mFaceList.add(AFR_FSDKFace(contacts.face))
            // Clearing first means repeated calls replace the list rather than append duplicates.
            mRegister.add(fr)
        }
    }

    /**
     * As an inner class, each instance holds a reference to its FaceDB2; id is the contact's Int
     * id widened to Long.
     */
    inner class FaceRegister(
        @JvmField var name: String,
        @JvmField var label: String?,
        @JvmField var tel: String?,
        @JvmField var address: String?,
        @JvmField var mail: String?,
        @JvmField var company: String?,
        @JvmField var department: String?,
        @JvmField var duty: String?,
        @JvmField var remark: String?,
        @JvmField var faceBagCode: String?,
        @JvmField var id: Long
    ) {
        //这个列表储存的是虹软人脸特征
        @JvmField
        var mFaceList: MutableList<AFR_FSDKFace> = ArrayList()
    }

}
