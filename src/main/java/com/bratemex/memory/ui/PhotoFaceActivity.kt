/*
 * Shows a still photo whose path comes from the launching intent, finds the faces in it, matches
 * each one against the registered faces in App.mFaceDB, and draws a marker, a name and a company
 * over each face on a SurfaceView. onCreate decodes the bitmap, records the path as a Picture row
 * if it is new, and starts MyRunnable on a worker thread. The worker waits for surfaceCreated to
 * set holder, converts the bitmap to NV21, then detects, extracts and matches faces and renders
 * one frame. The worker fills rects and faceBeans in step under the rects monitor. The touch
 * listener reads them to open an info window, and the addPerson button saves them for
 * AddPersonActivity2. surfaceDestroyed clears holder and joins the worker, and onResume reloads
 * the registered faces and reruns the worker once it has ended.
 */
package com.bratemex.memory.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.SurfaceHolder
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.arcsoft.facedetection.AFD_FSDKEngine
import com.arcsoft.facedetection.AFD_FSDKFace
import com.arcsoft.facedetection.AFD_FSDKVersion
import com.arcsoft.facerecognition.AFR_FSDKEngine
import com.arcsoft.facerecognition.AFR_FSDKFace
import com.arcsoft.facerecognition.AFR_FSDKMatching
import com.arcsoft.facerecognition.AFR_FSDKVersion
import com.guo.android_extend.image.ImageConverter
import com.jaeger.library.StatusBarUtil
import com.bratemex.memory.App
import com.bratemex.memory.R
import com.bratemex.memory.bean.FaceBean
import com.bratemex.memory.bean.FaceDB2
import com.bratemex.memory.dao.Contacts
import com.bratemex.memory.dao.Picture
import com.bratemex.memory.ui.addPerson.AddPersonActivity2
import com.bratemex.memory.utils.BitmapUtils
import com.bratemex.memory.utils.DaoUtils
import com.bratemex.memory.utils.DisplayUtils
import com.bratemex.memory.utils.FileUtils
import com.bratemex.memory.utils.ToastUtils
import com.bratemex.memory.view.FaceViewCheckInfoWindow
import kotlinx.android.synthetic.main.activity_photo_face.*
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import org.litepal.LitePal
import org.litepal.crud.callback.SaveCallback
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

/**
 * Apart from MyRunnable's run, the callbacks implemented here are invoked by Android on the UI
 * thread.
 */
class PhotoFaceActivity : AppCompatActivity(), SurfaceHolder.Callback,
    FaceViewCheckInfoWindow.OnCheckClick, EasyPermissions.PermissionCallbacks,
    ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Set and checked in onCreate. The worker's many !! uses rely on onCreate having returned
     * early when decoding failed.
     */
    private var coverBmp: Bitmap? = null
    /**
     * Every detected face is compared with every feature set in each entry's mFaceList.
     */
    private lateinit var mRegister: List<FaceDB2.FaceRegister>
    /**
     * The only signal between the UI thread and the worker: surfaceCreated sets it,
     * surfaceDestroyed clears it, and the worker polls it.
     */
    private var holder: SurfaceHolder? = null
    /**
     * Assigned only when a recognized face is tapped; onCheck dismisses it and so relies on a tap
     * having created it.
     */
    private lateinit var window: FaceViewCheckInfoWindow
    var dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd")
    /**
     * src is the whole bitmap. dst is where the bitmap is fitted on the canvas; the worker writes
     * dst and the touch listener reads it.
     */
    private val src = Rect()
    private val dst = Rect()
    private lateinit var scaleGestureDetector: ScaleGestureDetector
    private var scale: Float = 0f
    /**
     * Parallel to rects: faceBeans[i] describes the face whose bitmap-space box is rects[i]. Both
     * are guarded by the rects monitor.
     */
    private val faceBeans = ArrayList<FaceBean>()
    private val rects = ArrayList<Rect>()
    /**
     * Request code that routes the storage permission result to onPermissionsGranted and
     * onPermissionsDenied.
     */
    private val WRITE_CODE = 110
    private val nowDate = System.currentTimeMillis() / 1000
    /**
     * Kept so onResume can wrap the same runnable in a fresh Thread.
     */
    private lateinit var mRunnable: MyRunnable
    private lateinit var thread: Thread
    /**
     * Marker image that is stretched over every detected face box.
     */
    private lateinit var header: Bitmap

    companion object {
        /**
         * The extra key must match the one read in onCreate.
         */
        fun start(context: Context, imgPath: String) {
            val starter = Intent(context, PhotoFaceActivity::class.java)
            starter.putExtra("imagePath", imgPath)
            context.startActivity(starter)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_face)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        StatusBarUtil.setDarkMode(this)
        StatusBarUtil.setColor(this, this.resources.getColor(R.color.text_black))
        scaleGestureDetector = ScaleGestureDetector(this, this)

        val imgPath = intent.getStringExtra("imagePath")
        coverBmp = BitmapUtils.decodeImage(imgPath)
        // finish() inside onCreate skips onStart and onResume, so onResume never reads thread
        // while it is still uninitialized.
        if (coverBmp == null) {
            ToastUtils.showMsg("该图片已损坏, 无法进行识别")
            finish()
            return
        }
        // The fit math in the worker divides by these bounds.
        src.set(0, 0, coverBmp!!.width, coverBmp!!.height)

        // Makes surfaceCreated hand over the holder that the worker waits for.
        surfaceView.holder.addCallback(this)

        mRegister = App.mFaceDB.mRegister

        header = BitmapFactory.decodeResource(resources, R.mipmap.face_three)

        // Stays visible until the worker has drawn the bitmap.
        progressBar.visibility = View.VISIBLE

        val pictures = DaoUtils.getPicturesByPath(imgPath)
        // A row is saved only when no Picture already has this path. date holds epoch milliseconds
        // as text and dateString the yyyy-MM-dd day; the save result is ignored.
        if (pictures.isEmpty()) {
            val picture = Picture()
            picture.path = imgPath
            picture.date = System.currentTimeMillis().toString()
            picture.dateString = dateFormat.format(Date())
            picture.saveAsync().listen(object : SaveCallback {
                override fun onFinish(b: Boolean) {

                }
            })
        }


        // Started at once; the worker sleeps until the surface exists.
        mRunnable = MyRunnable()
        thread = Thread(mRunnable)
        thread.start()


        // On ACTION_DOWN it hit-tests the face boxes. Every event then goes to the scale detector,
        // whose return value becomes the listener's result.
        surfaceView.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                // Copies taken under the worker's lock, so a rerun that clears or appends can't
                // change them while they are read.
                val (rects, faceBeans) = synchronized(rects) { ArrayList(rects) to ArrayList(faceBeans) }
                val size = rects.size

                // Example: with scale 0.5, dst.left 0 and dst.top 100, the bitmap box
                // (200,400)-(400,600) maps to (100,300)-(200,400) on the view.
                for (i in 0 until size) {
                    val tagRect = rects[i]//框
                    // The worker thread may still have been appending when the copies were
                    // taken. The lists are only paired once both have the same length.
                    if (faceBeans.size != rects.size) {
                        break
                    }
                    val faceBean = faceBeans[i]
                    // face rects are in bitmap coordinates; map them to the view the same way they are drawn
                    val rect = Rect((tagRect.left * scale).toInt() + dst.left, (tagRect.top * scale).toInt() + dst.top,
                        (tagRect.right * scale).toInt() + dst.left, (tagRect.bottom * scale).toInt() + dst.top)
                    if (rect.contains(event.x.toInt(), event.y.toInt())) {
                        // Unknown faces carry an empty name, so only matched faces open a window.
                        // The loop goes on after a hit, so window ends up holding the last match.
                        if (faceBeans[i].name!!.isNotEmpty()) {
                            // Looks up the contact by the bean id to refresh the image uri shown
                            // in the window. When no row exists, uri keeps its value.
                            val contacts = LitePal.where("id = ?", faceBean.id.toString()).findFirst(Contacts::class.java)
                            if (contacts != null) {
                                faceBean.uri = contacts.imageUrl
                            }
                            window = FaceViewCheckInfoWindow(this, faceBean, this)
                            window.showWindow(surfaceView)
                        }
                    }
                }
            }

            scaleGestureDetector.onTouchEvent(event)
        }


        addPerson.setOnClickListener {
            // The worker disables this button when it starts and enables it again when it ends, so
            // an empty list here means no face was detected.
            if (faceBeans.isEmpty()) {
                ToastUtils.showMsg("没有识别出人脸, 请换一张图片重试")
            } else {
                if (EasyPermissions.hasPermissions(this@PhotoFaceActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Disabled against a second click. Each crop is written to a file and its uri
                    // kept, then bmp is nulled so Gson serializes the path rather than the bitmap.
                    addPerson.isEnabled = false

                    for (i in faceBeans.indices) {
                        faceBeans[i].uri = FileUtils.saveBitmap(faceBeans[i].bmp!!).toString()
                        faceBeans[i].bmp = null
                    }
                    val json = App.gson.toJson(faceBeans)
                    // The JSON file is the only hand-off to AddPersonActivity2, which is started
                    // without extras.
                    FileUtils.saveFaceFile(json)
                    AddPersonActivity2.start(this)
                } else {
                    // The answer comes back through onRequestPermissionsResult, which forwards it
                    // to EasyPermissions.
                    EasyPermissions.requestPermissions(this, "添加备忘需要您的存储权限, 请打开", WRITE_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // On the first resume the thread from onCreate is still alive, so the worker only reruns
        // on later resumes after it has ended, for example on return from another screen.
        App.mFaceDB.loadFaces()
        if (!thread.isAlive) {
            thread = Thread(mRunnable)
            thread.start()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // EasyPermissions dispatches to onPermissionsGranted or onPermissionsDenied with the same
        // request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        when (requestCode) {
            WRITE_CODE -> {
                // The settings dialog appears only after a permanent denial; any other denial does
                // nothing.
                if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                    AppSettingsDialog.Builder(this)
                        .setTitle("提醒")
                        .setRationale("请在系统设置中打开存储权限, 否则应用无法正常运行").build().show()
                }
            }
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        when (requestCode) {
            WRITE_CODE -> {
                // Repeats the granted branch of the addPerson click; the two must stay identical.
                addPerson.isEnabled = false

                for (i in faceBeans.indices) {
                    faceBeans[i].uri = FileUtils.saveBitmap(faceBeans[i].bmp!!).toString()
                    faceBeans[i].bmp = null
                }
                val json = App.gson.toJson(faceBeans)
                FileUtils.saveFaceFile(json)
                AddPersonActivity2.start(this)
            }
        }
    }

    private inner class MyRunnable : Runnable {
        override fun run() {
            runOnUiThread { addPerson.isEnabled = false }
            // Polls every 100 ms until surfaceCreated stores a holder. An interrupt is only
            // printed, and polling goes on.
            while (holder == null) {
                try {
                    Thread.sleep(100)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

            }
            // Cleared on every run, so a rerun from onResume does not append duplicates to the
            // previous results.
            synchronized(rects) {
                faceBeans.clear()
                rects.clear()
            }

            // NV21 takes one byte per pixel for luma plus half that again for chroma. For example,
            // 640x480 gives 460800 bytes.
            val bs = ByteArray(coverBmp!!.width * coverBmp!!.height * 3 / 2)
            // A conversion failure is only printed, and detection then runs on the buffer as it
            // was left.
            try {
                val ic = ImageConverter()
                ic.initial(coverBmp!!.width, coverBmp!!.height, ImageConverter.CP_PAF_NV21)
                ic.convert(coverBmp!!, bs)
                ic.destroy()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val faceEngine = AFD_FSDKEngine()
            val version = AFD_FSDKVersion()
            val result = ArrayList<AFD_FSDKFace>()
            val frVersion = AFR_FSDKVersion()
            val engine = AFR_FSDKEngine()
            val faceFeature = AFR_FSDKFace()
            // Both engines are created and initialized on every run and released after the loop.
            engine.AFR_FSDK_InitialEngine(FaceDB2.appId, FaceDB2.fr_key)

            faceEngine.AFD_FSDK_InitialFaceEngine(FaceDB2.appId, FaceDB2.fd_key, 5, 16, 5)
            faceEngine.AFD_FSDK_GetVersion(version)

            //face detection
            faceEngine.AFD_FSDK_StillImageFaceDetection(bs, coverBmp!!.width, coverBmp!!.height, AFR_FSDKEngine.CP_PAF_NV21, result)


            // Draws at most one frame. If holder is already null, nothing is drawn and the code
            // goes straight to releasing the engines.
            while (holder != null) {
                // surfaceDestroyed may clear the field while the canvas is locked, so this pass
                // keeps the holder it locked.
                val holder = this@PhotoFaceActivity.holder ?: break
                val canvas = holder.lockCanvas()
                // lockCanvas can return null while the surface is not ready, and continue retries
                // as long as holder stays set.
                if (canvas == null) {
                    faceEngine.AFD_FSDK_UninitialFaceEngine()
                    continue
                }
                val paint = Paint()
                // Fit example: on a 1080x1920 canvas with a 2000x1000 bitmap, widthScale 0.54 is
                // below heightScale 1.92. So scale is 0.54, the drawn height is 540 and dst.top is
                // (1920-540)/2 = 690.
                val widthScale = canvas.width.toFloat() / src.width()
                val heightScale = canvas.height.toFloat() / src.height()
                val isWidthScale = widthScale < heightScale
                scale = 1f
                if (isWidthScale) {
                    scale = canvas.width.toFloat() / src.width()
                    dst.left = 0
                    dst.top = (canvas.height - (src.height() * scale).toInt()) / 2
                    dst.right = dst.left + canvas.width
                    dst.bottom = dst.top + (src.height() * scale).toInt()
                } else {
                    scale = canvas.height.toFloat() / src.height()
                    dst.left = (canvas.width - (src.width() * scale).toInt()) / 2
                    dst.top = 0
                    dst.right = dst.left + (src.width() * scale).toInt()
                    dst.bottom = dst.top + canvas.height
                }

                canvas.drawBitmap(coverBmp!!, src, dst, paint)

                // Hidden as soon as the photo itself has been drawn, before any faces are
                // processed.
                runOnUiThread { progressBar.visibility = View.GONE }

                // Scaling by dst/src and then translating by dst's offset divided by scale lets
                // the face boxes be drawn in bitmap coordinates. restore undoes this before
                // posting.
                canvas.save()
                canvas.scale(dst.width().toFloat() / src.width(), dst.height().toFloat() / src.height())
                canvas.translate(dst.left.toFloat() / scale, dst.top.toFloat() / scale)

                if (!result.isEmpty()) {
                    val namePaint = Paint()
                    namePaint.isAntiAlias = true
                    namePaint.color = resources.getColor(R.color.colorAccent)
                    namePaint.setShadowLayer(10f, 10f, 10f, resources.getColor(R.color.text_black))
                    // Divided by scale because the canvas is scaled, so the text appears at about
                    // 12dp on screen whatever the bitmap size.
                    namePaint.textSize = DisplayUtils.dip2px(12f / scale).toFloat()

                    val companyPaint = Paint()
                    companyPaint.isAntiAlias = true
                    companyPaint.color = resources.getColor(R.color.colorAccent)
                    companyPaint.textSize = DisplayUtils.dip2px(10f / scale).toFloat()

                    val companyBgPaint = Paint()
                    companyBgPaint.color = resources.getColor(R.color.white33)

                    for (face in result) {
                        val rect = face.rect
                        // The box is added before its bean, and the bean is added later in the
                        // same pass. The lists are equal in length only between faces, which is
                        // why the touch listener compares their sizes.
                        synchronized(rects) { rects.add(rect) }

                        //特征提取
                        engine.AFR_FSDK_GetVersion(frVersion)
                        engine.AFR_FSDK_ExtractFRFeature(bs, coverBmp!!.width, coverBmp!!.height, AFR_FSDKEngine.CP_PAF_NV21,
                            Rect(rect), face.degree, faceFeature)
                        // faceFeature is reused for every face, so it is cloned before the
                        // next extraction overwrites it.
                        val ftCurrent = faceFeature.clone()
                        val sim = AFR_FSDKMatching()
                        // Keeps the best score over every feature of every registered person. Only
                        // a strictly greater score replaces the current one, so ties keep the
                        // first person, and all-zero scores leave no person chosen.
                        var maxScore = 0.0f
                        var name: String? = null
                        var tel: String? = null
                        var label: String? = null
                        var address: String? = null
                        var mail: String? = null
                        var company: String? = null
                        var department: String? = null
                        var duty: String? = null
                        var remark: String? = null
                        var faceBagCode: String? = null
                        var id = -1L

                        //人脸对比
                        for (fr in mRegister) {
                            for (registeredFace in fr.mFaceList) {
                                engine.AFR_FSDK_FacePairMatching(faceFeature, registeredFace, sim)
                                //对比分数
                                if (maxScore < sim.score) {
                                    maxScore = sim.score
                                    name = fr.name
                                    tel = fr.tel
                                    label = fr.label
                                    address = fr.address
                                    mail = fr.mail
                                    company = fr.company
                                    department = fr.department
                                    duty = fr.duty
                                    remark = fr.remark
                                    faceBagCode = fr.faceBagCode
                                    id = fr.id
                                }
                            }
                        }

                        // Copies the face box out of the photo into a bitmap of the box's size.
                        // The addPerson button later writes this crop to a file.
                        val bmp = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.RGB_565)
                        val cropCanvas = Canvas(bmp)
                        cropCanvas.drawBitmap(coverBmp!!, rect, Rect(0, 0, rect.width(), rect.height()), null)

                        val faceBean = FaceBean()

                        // For example, a best score of 0.72 labels the face with that person's
                        // details, while 0.55 makes it unknown, with empty strings and id -1.
                        if (maxScore > 0.6) {
                            faceBean.bmp = bmp
                            faceBean.face = ftCurrent.getFeatureData()
                            faceBean.name = name
                            faceBean.label = label
                            faceBean.tel = tel
                            faceBean.address = address
                            faceBean.mail = mail
                            faceBean.company = company
                            faceBean.department = department
                            faceBean.duty = duty
                            faceBean.remark = remark
                            faceBean.faceBagCode = faceBagCode
                            faceBean.id = id
                            synchronized(rects) { faceBeans.add(faceBean) }

                            // The marker is stretched over the face box.
                            canvas.drawBitmap(header, null, rect, paint)
                            val name2 = faceBean.name
                            if (name2 != null) {
                                // The name baseline sits 4dp plus one text height below the box,
                                // so the text starts just under it.
                                canvas.drawText(name2, rect.left.toFloat(),
                                    rect.bottom.toFloat() + DisplayUtils.dip2px(4f / scale).toFloat() + namePaint.textSize,
                                    namePaint)

                                if (!TextUtils.isEmpty(faceBean.company)) {
                                    var companyText = faceBean.company!!
                                    // A 12-character company is cut to its first 9 characters plus
                                    // "...".
                                    if (companyText.length > 9) {
                                        companyText = companyText.substring(0, 9) + "..."
                                    }
                                    val measureText = companyPaint.measureText(companyText)
                                    // A translucent band behind the company line, as wide as the
                                    // measured text.
                                    canvas.drawRect(
                                        rect.left.toFloat(),
                                        rect.bottom.toFloat() + DisplayUtils.dip2px(4f / scale).toFloat() * 2 + namePaint.textSize + DisplayUtils.dip2px(
                                            3f / scale).toFloat(),
                                        rect.left + measureText,
                                        rect.bottom.toFloat() + DisplayUtils.dip2px(4f / scale).toFloat() * 2 + namePaint.textSize * 2 + DisplayUtils.dip2px(3f / scale).toFloat(),
                                        companyBgPaint
                                    )

                                    canvas.drawText(companyText, rect.left.toFloat(),
                                        rect.bottom.toFloat() + DisplayUtils.dip2px(4f / scale).toFloat() * 2 + namePaint.textSize * 2,
                                        companyPaint)
                                }
                            }
                        } else {
                            val unknownFaceBean = FaceBean()
                            unknownFaceBean.face = ftCurrent.getFeatureData()
                            unknownFaceBean.bmp = bmp
                            unknownFaceBean.name = ""
                            unknownFaceBean.label = ""
                            unknownFaceBean.tel = ""
                            unknownFaceBean.address = ""
                            unknownFaceBean.mail = ""
                            unknownFaceBean.company = ""
                            unknownFaceBean.department = ""
                            unknownFaceBean.duty = ""
                            unknownFaceBean.remark = ""
                            unknownFaceBean.faceBagCode = ""
                            unknownFaceBean.id = -1
                            synchronized(rects) { faceBeans.add(unknownFaceBean) }

                            canvas.drawBitmap(header, null, face.rect, paint)
                        }
                    }
                }
                canvas.restore()
                // One frame is posted, and break ends the loop so the engines can be released.
                holder.unlockCanvasAndPost(canvas)
                break
            }
            // Both engines are released once the frame is drawn or the surface is gone.
            engine.AFR_FSDK_UninitialEngine()
            faceEngine.AFD_FSDK_UninitialFaceEngine()

            // Lets the addPerson button act on the finished list.
            runOnUiThread { addPerson.isEnabled = true }

        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Clearing holder stops the worker from locking the canvas again. join blocks the UI
        // thread until the worker has ended, so no drawing goes on after the surface is gone.
        this.holder = null
        try {
            thread.join()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Releases the worker from its polling loop.
        this.holder = holder
    }

    override fun onCheck(faceBean: FaceBean) {
        window.dismiss()
        // Opens the details of the person whose window was confirmed, using the bean id.
        PersonDetailsActivity.start(this, faceBean.id)
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val scaleX = detector.scaleFactor
        val scaleY = detector.scaleFactor

        // Returning false keeps the detector measuring from the start of the gesture, so
        // scaleFactor is the total change. For example, doubling the finger span sets the view
        // scale to 2.
        surfaceView.animate().scaleX(scaleX).scaleY(scaleY)
        return false
    }

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        // Returning true accepts the gesture so that onScale receives its events.
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {

    }
}
