/*
 * Shows the camera preview with face detection and lets the user tap a recognized face or save the
 * current faces to add a contact. FaceView pushes detected faces into faceBeans through getFace
 * while isSync is true. gotoAddFace turns isSync off, writes each bitmap to a file, saves the list
 * as JSON and opens the add-person screen. onResume reloads the face database and turns isSync
 * back on. Reads and rewrites of faceBeans in gotoAddFace, getFace and clickFace lock on the list
 * itself.
 */
package com.bratemex.memory.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.bratemex.memory.App
import com.bratemex.memory.R
import com.bratemex.memory.bean.FaceBean
import com.bratemex.memory.dao.Contacts
import com.bratemex.memory.ui.addPerson.AddPersonActivity2
import com.bratemex.memory.utils.DaoUtils
import com.bratemex.memory.utils.FileUtils
import com.bratemex.memory.utils.ToastUtils
import com.bratemex.memory.view.FaceView
import com.bratemex.memory.view.FaceViewCheckInfoWindow
import java.util.ArrayList
import java.util.Collections
import kotlinx.android.synthetic.main.activity_face.*
import org.litepal.LitePal
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

//FaceView.GetFaceCallback接收人脸信息接口
//EasyPermissions.PermissionCallbacks  权限，实现权限请求的接口
//FaceViewCheckInfoWindow.OnCheckClick   点击人脸，显示联系人信息界面之后，点击联系人信息响应点击事件的接口
class FaceActivity : AppCompatActivity(), FaceView.GetFaceCallback,
    EasyPermissions.PermissionCallbacks, FaceViewCheckInfoWindow.OnCheckClick {


    /**
     * Toggled between 0 and 1 by the switch button and reused by onResume, so the chosen camera is
     * kept across pauses.
     */
    private var cameraId = 0//需要打开的摄像头id
    private lateinit var mWindow: FaceViewCheckInfoWindow  //点击人脸的界面的实体类.
    private var onceFlag = true//是否首次进入onResume，执行过onPause后被改成false


    /**
     * Holds only the faces from the latest callback, because each getFace replaces the whole
     * content.
     */
    private val faceBeans: MutableList<FaceBean> =
        Collections.synchronizedList(ArrayList())//人脸信息实体类，可以调用synchronized方法，保证线程安全; 其锁就是列表本身

    private val WRITE_CODE = 101//权限请求号——存储权限
    /**
     * Cleared by gotoAddFace and set again in onResume, so the list being saved is not replaced by
     * a newer frame.
     */
    private var isSync = true//为true时才接收回调传来的人脸数据

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_face)
        firstDoMask()//当第一次打开这个界面是显示
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        window.statusBarColor = Color.TRANSPARENT
        faceView.setGetFaceCallback(this)//设置接收人脸回调

        addPerson.setOnClickListener {
            gotoAddFace()
        }
        switchCamera.setOnClickListener{ //切换摄像头
            cameraId = if (cameraId==0){
                1
            }else{
                0
            }
            // The running camera is stopped before the preview starts on the other id.
            faceView.stopCamera()
            faceView.startPreview(cameraId)
        }
    }


    //保存当前识别到的人脸图像，然后跳转到添加联系人的界面
    private fun gotoAddFace() {
        // The button stays usable so the user can try again once a face is detected.
        if (faceBeans.isEmpty()) {//当前没有识别到人脸
            addPerson.isEnabled = true
            ToastUtils.showMsg("未识别到人脸")//显示没有识别到人脸
            return
        }
        //判断有没有得到支持存储权限
        if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // 保存人脸信息期间不再接收新的人脸数据
            isSync = false
            addPerson.isEnabled = false // 防止频繁点击
            synchronized(faceBeans) { //同步块, 与getFace同一把锁
                // Each bitmap is written to storage and then set to null, so Gson, which skips
                // null fields by default, serializes the uri instead of the pixel data.
                for (i in faceBeans.indices) {
                    faceBeans[i].uri =
                        FileUtils.saveBitmap(faceBeans[i].bmp!!).toString() //保存该帧图像并记录其uri
                    faceBeans[i].bmp = null
                }
                val jsonString = App.gson.toJson(faceBeans)
                FileUtils.saveFaceFile(jsonString)
                // This runs while the lock is still held; isSync stays false until onResume, so
                // the saved list is not overwritten in the meantime.
                AddPersonActivity2.start(this)//去添加人脸的界面
            }
        } else {
            // A grant from this request reaches only the empty onPermissionsGranted, so the user
            // has to tap again afterwards.
            EasyPermissions.requestPermissions(
                this,
                "添加备忘需要您的存储权限, 请打开",
                WRITE_CODE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )//去获取读写文件的权限
        }
    }

    /**
     * 作用仅仅是第一次打开APP的时候，出现一个说明界面
     */
    private fun firstDoMask() {
        // The flag is written false right away, so the guide appears on the first visit only.
        if (DaoUtils.sp.getBoolean("isFirstPhoto", true)) maskGroup.visibility = View.VISIBLE
        val editor = DaoUtils.sp.edit()
        editor.putBoolean("isFirstPhoto", false)
        editor.apply()
        mask.setOnClickListener {
            if (maskGroup.visibility == View.VISIBLE) maskGroup.visibility = View.GONE
        }
        // Tapping the hole both hides the guide and saves the faces, just as the add button does.
        hole.setOnClickListener {
            if (maskGroup.visibility == View.VISIBLE) maskGroup.visibility = View.GONE
            gotoAddFace()
        }
    }


    //FaceView识别到人脸后回调，用来更新人脸信息的集合
    override fun getFace(faceBeans: List<FaceBean>, isFind: Boolean) {
        // While isSync is false, incoming frames are dropped, so gotoAddFace works on a fixed
        // list.
        if (isSync) {
            synchronized(this.faceBeans) {
                this.faceBeans.clear()
                this.faceBeans.addAll(faceBeans)//把人脸给数据给this.faceBeans
            }
        }
    }

    override fun takePhoto(uri: Uri?) {
    }

    /**
     * 点击人脸
     */
    override fun clickFace(i: Int) { //synchronized:同步锁
        // Index i comes from FaceView; an index past the list is ignored, for example i = 2 when
        // two faces are held.
        if (faceBeans.isEmpty() || faceBeans.size <= i) {
            return
        }
        synchronized(faceBeans) {
            val faceBean = faceBeans[i]
            val name = faceBean.name
            // Faces with an empty name open no window.
            if (name!!.isNotEmpty()) { //数据库匹配结果有名字

                // The bean's id is used as the contact's database key; when no row matches, the
                // bean keeps its current uri.
                val contacts = LitePal.where("id = ?", faceBean.id.toString())
                    .findFirst(Contacts::class.java)
                //按id查找对应的联系人，用它的图片作为人脸图片
                if (contacts != null) {
                    faceBean.uri = Uri.parse(contacts.imageUrl).toString()
                }
                // mWindow is replaced on each tap, and it is the window that onCheck dismisses.
                mWindow = FaceViewCheckInfoWindow(this, faceBean, this) //新建浮窗
                mWindow.showWindow(faceView) //浮窗显示人员信息
            }
        }

    }

    /**
     * 点击浮窗中的联系人信息后，进入联系人详情界面
     */
    override fun onCheck(faceBean: FaceBean) {
        mWindow.dismiss()
        // The id is widened to Long for the details screen.
        PersonDetailsActivity.start(this, faceBean.id.toLong())
    }


    //申请权限——存储权限
    override fun onPermissionsDenied(
        requestCode: Int,
        perms: List<String>
    ) { //权限被拒绝时的回调
        // Only the storage request is handled: a temporary denial shows nothing, while a permanent
        // one sends the user to the app settings.
        if (requestCode == WRITE_CODE) {
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                AppSettingsDialog.Builder(
                    this
                )
                    .setTitle("提醒")
                    .setRationale("请在系统设置中打开存储权限, 否则应用无法正常运行")
                    .build()
                    .show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume means contacts added on another screen are matched when the
        // user returns.
        App.mFaceDB.loadFaces()//加载联系人的人脸数据
        addPerson.isEnabled = true//恢复添加按钮可点击
        isSync = true
        faceView.openCamera(cameraId, R.mipmap.face_three) //打开指定摄像头

        // On the first resume only openCamera runs; after any onPause, the preview is started
        // explicitly.
        if (!onceFlag) { //第一次不预览，第二次才预览
            faceView.startPreview(cameraId) //预览
        }
    }

    override fun onPause() {
        super.onPause()
        // This pairs with openCamera in onResume, and setting onceFlag to false makes later
        // resumes start the preview.
        faceView.stopCamera() //停止摄像头
        onceFlag = false //标记已执行过onPause方法
    }

    // 权限——存储权限调用
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding the result lets EasyPermissions call onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    // 权限——存储权限调用
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {}

    companion object {
        /**
         * 启动人脸识别界面
         */
        fun start(context: Context) {
            // No extras are passed; cameraId starts at 0 in each new instance.
            val starter = Intent(context, FaceActivity::class.java)
            context.startActivity(starter)
        }
    }
}
