/*
 * Shows a camera preview on a TextureView and draws, on a transparent SurfaceView above it, an
 * icon over each tracked face plus a name and company caption. Each preview frame goes through
 * onPreviewFrame on the camera callback thread, where the tracking engine finds face rectangles.
 * The rectangles go by message to a "preview" HandlerThread that draws them, and a frame with
 * faces is copied into mImageNV21 whenever that slot is empty. FRAbsLoop takes that frame, matches
 * each face's feature against the registered faces, estimates age and gender, builds FaceBean
 * entries with a cropped bitmap and empties the slot again. openCamera must run first: the texture
 * listener it registers starts the preview, and the holder callback creates the engines, the
 * drawing thread and the loop. Taps on a face box report its index through GetFaceCallback, and
 * pinches change the camera zoom.
 */
package com.bratemex.memory.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.arcsoft.ageestimation.ASAE_FSDKAge;
import com.arcsoft.ageestimation.ASAE_FSDKEngine;
import com.arcsoft.ageestimation.ASAE_FSDKFace;
import com.arcsoft.ageestimation.ASAE_FSDKVersion;
import com.arcsoft.facerecognition.AFR_FSDKEngine;
import com.arcsoft.facerecognition.AFR_FSDKFace;
import com.arcsoft.facerecognition.AFR_FSDKMatching;
import com.arcsoft.facerecognition.AFR_FSDKVersion;
import com.arcsoft.facetracking.AFT_FSDKEngine;
import com.arcsoft.facetracking.AFT_FSDKFace;
import com.arcsoft.facetracking.AFT_FSDKVersion;
import com.arcsoft.genderestimation.ASGE_FSDKEngine;
import com.arcsoft.genderestimation.ASGE_FSDKFace;
import com.arcsoft.genderestimation.ASGE_FSDKGender;
import com.arcsoft.genderestimation.ASGE_FSDKVersion;
import com.guo.android_extend.java.AbsLoop;
import com.guo.android_extend.java.ExtByteArrayOutputStream;
import com.bratemex.memory.App;
import com.bratemex.memory.R;
import com.bratemex.memory.bean.FaceBean;
import com.bratemex.memory.bean.FaceDB2;
import com.bratemex.memory.utils.DisplayUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Hosts both views and acts as the listener for the texture, the overlay surface, preview frames
 * and pinch gestures, so all camera and drawing state lives in this one object and is shared by
 * three threads: the camera callback thread, the preview handler thread and the recognition loop.
 */
public class FaceView extends FrameLayout implements TextureView.SurfaceTextureListener, SurfaceHolder.Callback, Camera.PreviewCallback, ScaleGestureDetector.OnScaleGestureListener {
    private static final String TAG = "aaaaa";
    private SurfaceView surface;
    private TextureView texture;
    private SurfaceHolder holder;
    private GetFaceCallback getFaceCallback;
    private Camera camera;

    /**
     * Set by initCamera from the camera id. They decide the canvas rotation and mirroring in draw,
     * the icon and crop rotation, and the tap mapping in onTouchEvent.
     */
    int mCameraID;
    int mCameraRotate;
    boolean mCameraMirror;
    /**
     * Size of the preview frame as the camera delivers it. The 1920 by 1080 defaults are replaced
     * in startPreview. Every engine call and the YuvImage crop use these as the NV21 width and
     * height.
     */
    private int mWidth = 1920, mHeight = 1080;

    /**
     * True between surfaceCreated and surfaceDestroyed. The handler drops queued rectangle
     * messages while it is false.
     */
    private boolean isDrawing;
    private Paint paint;
    /**
     * One caption per face index, name above and company below. The loop thread writes them
     * through setDisplayString and draw reads them by the same index on the handler thread.
     */
    private List<String> displayUpString = Collections.synchronizedList(new ArrayList<>());
    private List<String> displayDownString = Collections.synchronizedList(new ArrayList<>());
    private Paint pathPaint;
    private Paint whitePaint;
    private Path path;
    private Path path2;
    private Bitmap header;
    private Paint textPaint;
    /**
     * Boxes of the most recent frame, replaced by the handler before each draw and read by
     * onTouchEvent to find which face was tapped.
     */
    private List<Rect> nowRect = Collections.synchronizedList(new ArrayList<>());
    private FRAbsLoop mFRAbsLoop;

    AFT_FSDKVersion version = new AFT_FSDKVersion();
    AFT_FSDKEngine engine = new AFT_FSDKEngine();
    ASAE_FSDKVersion mAgeVersion = new ASAE_FSDKVersion();
    ASAE_FSDKEngine mAgeEngine = new ASAE_FSDKEngine();
    ASGE_FSDKVersion mGenderVersion = new ASGE_FSDKVersion();
    ASGE_FSDKEngine mGenderEngine = new ASGE_FSDKEngine();
    /**
     * Reused output lists for the engines. result is filled by each detect call and cleared at the
     * end of onPreviewFrame; ages and genders receive the estimation results in FRAbsLoop.
     */
    List<AFT_FSDKFace> result = new ArrayList<>();
    List<ASAE_FSDKAge> ages = new ArrayList<>();
    List<ASGE_FSDKGender> genders = new ArrayList<>();
    /**
     * Copy of the feature last extracted in FRAbsLoop, so the FaceBean keeps its data after the
     * engine overwrites its reused result object for the next face.
     */
    AFR_FSDKFace mAFR_FSDKFace;
    /**
     * Entries for the faces of the frame most recently processed, cleared and rebuilt on each
     * processed frame and handed whole to GetFaceCallback.getFace.
     */
    List<FaceBean> faceBeans = Collections.synchronizedList(new ArrayList<FaceBean>());
    /**
     * Handoff slot between the camera thread and FRAbsLoop. Non-null means a frame waits for
     * recognition. onPreviewFrame fills it only when it is null, and the loop sets it back to null
     * after processing, so at most one frame is pending.
     */
    private byte[] mImageNV21 = null;
    /**
     * Faces detected in the frame held by mImageNV21, indexed the same as the caption lists and
     * the beans built from them.
     */
    private List<AFT_FSDKFace> mAFT_FSDKFace = Collections.synchronizedList(new ArrayList<AFT_FSDKFace>());


    /**
     * Rotates face crops by mCameraRotate, the opposite of the header rotation, so crops taken
     * from the sensor-oriented frame come out upright.
     */
    private Matrix setBmpMatrix;
    private Rect mirrorRect;
    private Rect textRect;
    /**
     * Vertical shift for the rotated canvas. It is computed on the first draw and then kept; -1
     * marks it as not yet computed.
     */
    private int canvasOffset = -1;
    private HandlerThread handlerThread;
    private Handler handler;

    private long nowDate = System.currentTimeMillis() / 1000;
    private ToneGenerator tone;
    private Camera.Parameters parameters;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * maxZoom comes from the camera parameters in startPreview. zoom is captured once per gesture
     * in onScaleBegin, and each onScale step is measured from it.
     */
    private int maxZoom;
    private int zoom;
    private PointF downPosition = new PointF();
    private PointF downPosition2 = new PointF();
    private PointF upPosition = new PointF();
    private Canvas canvas;
    /**
     * Drawable resource id of the face icon. startPreview rebuilds the rotated bitmap only when
     * this is not 0.
     */
    private int icon;
    /**
     * Kept because startPreview casts it to Activity to read the display rotation, so this view
     * must be created with an Activity context.
     */
    private Context context;

    /**
     * Each constructor stores the context and inflates the shared layout through initView.
     */
    public FaceView(Context context) {
        super(context);
        this.context = context;
        initView(context);
    }

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(context);
    }

    public FaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView(context);
    }

    /**
     * Inflates R.layout.view_face into this layout, which must contain a TextureView with id
     * texture and a SurfaceView with id surface.
     */
    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_face, this);
        texture = view.findViewById(R.id.texture);
        surface = view.findViewById(R.id.surface);
        holder = surface.getHolder();
        // A transparent pixel format lets the cleared overlay show the preview beneath it.
        holder.setFormat(PixelFormat.TRANSPARENT);
        // Puts the overlay surface above the window, so face boxes drawn on it appear over the
        // TextureView preview.
        surface.setZOrderOnTop(true);
        scaleGestureDetector = new ScaleGestureDetector(context, this);
    }

    /**
     * Stores the camera id and icon, then registers the texture and surface listeners. Those
     * listeners drive startPreview and the engine setup, so nothing starts before this is called.
     */
    public void openCamera(int cameraId, int icon) {
        this.mCameraID = cameraId;
        this.icon = icon;
        initCamera(mCameraID);
        initBitmap(icon);
        texture.setSurfaceTextureListener(this);
        holder.addCallback(this);
    }

    /**
     * Camera id 0 gets a 90 degree rotation without mirroring. Any other id is treated as mirrored
     * with a 270 degree rotation.
     */
    private void initCamera(int cameraID) {
        if (cameraID == 0) {
            mCameraMirror = false;
            mCameraRotate = 90;
        } else {
            mCameraMirror = true;
            mCameraRotate = 270;
        }
    }

    /**
     * The icon is turned by -mCameraRotate because draw rotates the whole canvas by
     * +mCameraRotate. For example, with a rotation of 90 the icon is turned -90 here and ends
     * upright on screen.
     */
    private void initBitmap(int icon) {
        Bitmap source = BitmapFactory.decodeResource(getResources(), icon);
        Matrix matrix = new Matrix();
        // A negative rotation here and a positive one in setBmpMatrix below: the two matrices are
        // inverses of each other for the same camera.
        matrix.postRotate(-mCameraRotate);
        header = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        setBmpMatrix = new Matrix();
        setBmpMatrix.postRotate(mCameraRotate);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        startPreview(mCameraID);
    }

    /**
     * Opens the camera, or reconnects one already held, then picks a preview size, resizes the
     * texture to match and starts frame delivery. It needs the texture's SurfaceTexture, which is
     * why onSurfaceTextureAvailable calls it.
     */
    public void startPreview(int cameraId) {
        this.mCameraID = cameraId;
        initCamera(cameraId);
        if (icon != 0)
            initBitmap(icon);
        // Only IOException is caught, so runtime failures from Camera.open or the layout cast go
        // to the caller.
        try {
            if (camera != null)
                camera.reconnect();
            else
                camera = Camera.open(cameraId);
            setCameraDisplayOrientation((Activity) context, cameraId, camera);
            parameters = camera.getParameters();
            List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
            int videoHeight = DisplayUtils.getScreenHeight();
            // On a 1080-wide screen taller than 1440 but not 1920, the requested height becomes
            // 1920. For example, a 1080 by 2340 screen asks for 1080 by 1920, so a 1920 by 1080
            // preview size can match exactly.
            if (DisplayUtils.getScreenWidth() == 1080 && DisplayUtils.getScreenHeight() > 1440 && DisplayUtils.getScreenHeight() != 1920) {
                videoHeight = 1920;
            }

            // The same adjustment for 720-wide screens: any height above 960 other than 1280 asks
            // for 720 by 1280.
            if (DisplayUtils.getScreenWidth() == 720 && DisplayUtils.getScreenHeight() > 960&&DisplayUtils.getScreenHeight()!=1280) {
                videoHeight = 1280;
            }

            // Width and height are passed in portrait order. getCloselyPreSize compares them
            // swapped against the landscape camera sizes.
            Camera.Size optimalPreviewSize = getCloselyPreSize(DisplayUtils.getScreenWidth(),
                    videoHeight, previewSizes);
            mWidth = optimalPreviewSize.width;
            mHeight = optimalPreviewSize.height;
            // The cast requires the texture's parent in the layout to be a ConstraintLayout.
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) texture.getLayoutParams();
            // Width and height are swapped because the landscape preview is shown rotated by 90 or
            // 270 degrees. For example, a 1920 by 1080 preview gets a 1080 wide and 1920 high
            // texture.
            layoutParams.width = mHeight;
            layoutParams.height = mWidth;
            texture.setLayoutParams(layoutParams);
            // NV21 is the format every engine call and the YuvImage crop declare with CP_PAF_NV21.
            parameters.setPreviewFormat(ImageFormat.NV21);
            parameters.setPreviewSize(mWidth, mHeight);
            parameters.setPictureSize(mWidth, mHeight);
            // Attaches the preview to the texture's SurfaceTexture, which exists once
            // onSurfaceTextureAvailable has fired.
            camera.setPreviewTexture(texture.getSurfaceTexture());
            maxZoom = parameters.getMaxZoom();
            camera.setParameters(parameters);
            camera.startPreview();
            // Registered after startPreview. From here on, onPreviewFrame receives every frame.
            camera.setPreviewCallback(this);
            if (camera != null) {
                // The size is read back from the camera so the engines use the size the camera
                // reports.
                mWidth = camera.getParameters().getPreviewSize().width;
                mHeight = camera.getParameters().getPreviewSize().height;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first size that matches the request exactly with width and height swapped.
     * Otherwise it returns the size whose width/height ratio is closest to height/width; on an
     * empty list it returns null.
     */
    protected Camera.Size getCloselyPreSize(int surfaceWidth, int surfaceHeight, List<Camera.Size> preSizeList) {
        // Camera sizes are landscape, so the requested height is compared with size.width.
        for (Camera.Size size : preSizeList) {
            if ((size.width == surfaceHeight) && (size.height == surfaceWidth)) {
                return size;
            }
        }
        // Example: a request of 1080 by 1920 gives 1.777. A 1280 by 720 size also gives 1.777, so
        // its delta is 0 and it wins. The strict comparison keeps the first of several equal
        // deltas.
        float reqRatio = ((float) surfaceHeight) / surfaceWidth;
        float curRatio, deltaRatio;
        float deltaRatioMin = Float.MAX_VALUE;
        Camera.Size retSize = null;
        for (Camera.Size size : preSizeList) {
            curRatio = ((float) size.width) / size.height;
            deltaRatio = Math.abs(reqRatio - curRatio);
            if (deltaRatio < deltaRatioMin) {
                deltaRatioMin = deltaRatio;
                retSize = size;
            }
        }
        return retSize;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    /**
     * Stops the camera before the texture goes away. Returning true lets the TextureView release
     * the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        stopCamera();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Releases the camera and nulls it, so the next startPreview opens a fresh one instead of
     * reconnecting.
     */
    public void stopCamera() {
        if (camera != null) {
            // The preview callback is removed first, so no frame is delivered while the camera is
            // stopping or released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Sets up everything the frame path needs. onPreviewFrame calls the tracking engine and posts
     * to handler, and FRAbsLoop calls the age and gender engines, so these are created here,
     * before the loop starts.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        engine.AFT_FSDK_InitialFaceEngine(FaceDB2.appId, FaceDB2.ft_key, AFT_FSDKEngine.AFT_OPF_0_HIGHER_EXT, 16, 5);
        engine.AFT_FSDK_GetVersion(version);

        mAgeEngine.ASAE_FSDK_InitAgeEngine(FaceDB2.appId, FaceDB2.age_key);
        mAgeEngine.ASAE_FSDK_GetVersion(mAgeVersion);

        mGenderEngine.ASGE_FSDK_InitgGenderEngine(FaceDB2.appId, FaceDB2.gender_key);
        mGenderEngine.ASGE_FSDK_GetVersion(mGenderVersion);

        // Drawing runs on this dedicated thread instead of the camera callback thread, so overlay
        // drawing does not hold up frame delivery.
        handlerThread = new HandlerThread("preview");
        handlerThread.start();
        // Each message carries one frame's box array. nowRect is replaced before drawing so taps
        // match what is on screen.
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Messages still queued after surfaceDestroyed are ignored, so nothing is drawn on
                // a destroyed surface.
                if (isDrawing) {
                    Rect[] rects = (Rect[]) msg.obj;
                    nowRect.clear();
                    nowRect.addAll(Arrays.asList(rects));
                    draw(rects);
                }
            }
        };
        isDrawing = true;
        // Started last, after the age and gender engines it uses are initialized.
        mFRAbsLoop = new FRAbsLoop();
        mFRAbsLoop.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * The reverse of surfaceCreated. Drawing is stopped and the loop is shut down before the
     * engines it uses are uninitialized, and the drawing thread is quit at the end.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isDrawing = false;
        mFRAbsLoop.shutdown();
        engine.AFT_FSDK_UninitialFaceEngine();
        mAgeEngine.ASAE_FSDK_UninitAgeEngine();
        mGenderEngine.ASGE_FSDK_UninitGenderEngine();
        handlerThread.quit();
    }


    /**
     * Runs for every camera frame. It detects faces, hands a copy of the frame to FRAbsLoop if the
     * slot is free, and posts the boxes for drawing whether or not the slot was free.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        engine.AFT_FSDK_FaceFeatureDetect(data, mWidth, mHeight, AFT_FSDKEngine.CP_PAF_NV21, result);
        // While a frame is still being recognized, new frames only update the boxes, so
        // recognition results may lag behind what is drawn.
        if (mImageNV21 == null) {
            if (!result.isEmpty()) {
                mAFT_FSDKFace.clear();
                mAFT_FSDKFace.addAll(result);
                // Cloned so the loop keeps its own copy, separate from the buffer the camera
                // passed in.
                mImageNV21 = data.clone();
            } else {
                // A frame without faces, arriving while the slot is empty, clears the face list
                // and the beans, so the next loop pass reports an empty list.
                mAFT_FSDKFace.clear();
                faceBeans.clear();
            }
        }
        // Boxes are copied into new Rect objects, so the drawing thread does not share the
        // engine's face objects.
        Rect[] rects = new Rect[result.size()];
        for (int i = 0; i < result.size(); i++) {
            rects[i] = new Rect(result.get(i).getRect());
        }
        // Emptied so the next detect call starts from an empty list.
        result.clear();
        // Posts the boxes even when the array is empty, so draw clears the overlay once faces
        // leave the frame.
        Message message = handler.obtainMessage();
        message.obj = rects;
        handler.sendMessage(message);
    }

    /**
     * Recognition loop with its own recognition engine. setup initializes the engine, loop
     * processes the frame waiting in mImageNV21 and reports the beans, and over uninitializes the
     * engine.
     */
    class FRAbsLoop extends AbsLoop {

        AFR_FSDKVersion version = new AFR_FSDKVersion();
        AFR_FSDKEngine engine = new AFR_FSDKEngine();
        AFR_FSDKFace result = new AFR_FSDKFace();
        /**
         * The registered faces are read once, when the loop object is built in surfaceCreated.
         */
        List<FaceDB2.FaceRegister> mRegister = App.getMFaceDB().getMRegister();
        List<ASAE_FSDKFace> ageFaces = new ArrayList<>();
        List<ASGE_FSDKFace> genderFaces = new ArrayList<>();
        /**
         * Best match score of the face being processed. After the face loop it still holds the
         * last face's score, which the callback check below reads.
         */
        private float max;

        @Override
        public void setup() {
            // Runs before any loop pass, so the engine is ready for feature extraction.
            engine.AFR_FSDK_InitialEngine(FaceDB2.appId, FaceDB2.fr_key);
            engine.AFR_FSDK_GetVersion(version);
        }

        @Override
        public void loop() {
            // Works only when a frame and its faces were handed over. The beans are rebuilt from
            // scratch for that frame.
            if (mImageNV21 != null) {
                if (!mAFT_FSDKFace.isEmpty()) {
                    faceBeans.clear();
                    // A caption list whose size no longer matches the face count is emptied, so
                    // setDisplayString refills it by appending in index order; a matching list is
                    // updated in place.
                    if (displayUpString.size() != mAFT_FSDKFace.size())
                        displayUpString.clear();
                    if (displayDownString.size() != mAFT_FSDKFace.size())
                        displayDownString.clear();

                    for (int i = 0; i < mAFT_FSDKFace.size(); i++) {

                        AFT_FSDKFace face = mAFT_FSDKFace.get(i);
                        // The feature of face i is written into the reused result object, then
                        // cloned on the next line, because the next face overwrites it.
                        engine.AFR_FSDK_ExtractFRFeature(mImageNV21, mWidth, mHeight, AFR_FSDKEngine.CP_PAF_NV21, face.getRect(), face.getDegree(), result);
                        mAFR_FSDKFace = result.clone();
                        AFR_FSDKMatching score = new AFR_FSDKMatching();
                        // The score and the matched person's fields are reset for each face, so
                        // one face's match never leaks into the next.
                        max = 0.0f;
                        String name = null;
                        String tel = null;
                        String label = null;
                        String address = null;
                        String mail = null;
                        String company = null;
                        String department = null;
                        String duty = null;
                        String remark = null;
                        String faceBagCode = null;
                        long id = -1;
                        // Compares the face with every stored feature of every registration and
                        // keeps the fields of the highest score. Because the comparison is strict,
                        // the first of equal scores wins, and if no score is above 0, name stays
                        // null and id stays -1.
                        for (FaceDB2.FaceRegister fr : mRegister) {
                            for (AFR_FSDKFace registeredFace : fr.mFaceList) {
                                engine.AFR_FSDK_FacePairMatching(result, registeredFace, score);
                                if (max < score.getScore()) {
                                    max = score.getScore();
                                    name = fr.name;
                                    tel = fr.tel;
                                    label = fr.label;
                                    address = fr.address;
                                    mail = fr.mail;
                                    company = fr.company;
                                    department = fr.department;
                                    duty = fr.duty;
                                    remark = fr.remark;
                                    id = fr.id;
                                    faceBagCode = fr.faceBagCode;
                                }
                            }
                        }

                        // The age and gender engines take lists of faces. Each call here passes a
                        // one-element list for the current face and writes into the outer ages and
                        // genders lists.
                        ageFaces.clear();
                        genderFaces.clear();
                        ageFaces.add(new ASAE_FSDKFace(face.getRect(), face.getDegree()));
                        genderFaces.add(new ASGE_FSDKFace(face.getRect(), face.getDegree()));
                        mAgeEngine.ASAE_FSDK_AgeEstimation_Image(mImageNV21, mWidth, mHeight, AFR_FSDKEngine.CP_PAF_NV21, ageFaces, ages);
                        mGenderEngine.ASGE_FSDK_GenderEstimation_Image(mImageNV21, mWidth, mHeight, AFR_FSDKEngine.CP_PAF_NV21, genderFaces, genders);

                        // Crops the face by JPEG-compressing only the face rectangle of the NV21
                        // frame at quality 80, then decoding the result back into a bitmap.
                        YuvImage yuv = new YuvImage(mImageNV21, ImageFormat.NV21, mWidth, mHeight, null);
                        ExtByteArrayOutputStream ops = new ExtByteArrayOutputStream();
                        yuv.compressToJpeg(face.getRect(), 80, ops);
                        Bitmap bmp = BitmapFactory.decodeByteArray(ops.getByteArray(), 0, ops.getByteArray().length);
                        try {
                            ops.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        FaceBean bean = new FaceBean();
                        // A best score above 0.6 counts as a match. For example, 0.72 fills the
                        // captions and bean fields from the best registration, while 0.55 blanks
                        // the captions, leaves empty strings in the bean and sets id to -1.
                        if (max > 0.6) {
                            setDisplayString(displayUpString, i, name);
                            if (company != null) {
                                // Long company names are cut for the caption. For example, a
                                // 12-character name shows its first 9 characters followed by
                                // "...", while the bean keeps the full name.
                                if (company.length() > 9) {
                                    setDisplayString(displayDownString, i, company.substring(0, 9) + "...");
                                } else {
                                    setDisplayString(displayDownString, i, company);
                                }
                            } else {
                                setDisplayString(displayDownString, i, "");
                            }
                            // The crop is rotated by setBmpMatrix so the bean's bitmap is upright.
                            bean.setBmp(Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), setBmpMatrix, true));
                            bean.setFace(mAFR_FSDKFace.getFeatureData());
                            bean.setName(name);
                            bean.setLabel(label);
                            bean.setTel(tel);
                            bean.setAddress(address);
                            bean.setMail(mail);
                            bean.setCompany(company);
                            bean.setDepartment(department);
                            bean.setDuty(duty);
                            bean.setRemark(remark);
                            bean.setFaceBagCode(faceBagCode);
                            bean.setId(id);
                            faceBeans.add(bean);
                        } else {
                            setDisplayString(displayUpString, i, "");
                            setDisplayString(displayDownString, i, "");
                            bean.setBmp(Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), setBmpMatrix, true));
                            bean.setFace(mAFR_FSDKFace.getFeatureData());
                            bean.setName("");
                            bean.setLabel("");
                            bean.setTel("");
                            bean.setAddress("");
                            bean.setMail("");
                            bean.setCompany("");
                            bean.setDepartment("");
                            bean.setDuty("");
                            bean.setRemark("");
                            bean.setFaceBagCode("");
                            bean.setId(-1);
                            faceBeans.add(bean);
                        }
                    }
                    // Frees the slot, so onPreviewFrame hands over the next frame that has faces.
                    mImageNV21 = null;
                }
            }
            // This callback runs on every pass, including passes with no new frame, so
            // getFaceCallback must be set before surfaceCreated starts the loop. max still holds
            // the best score of the last face processed, so isFind reflects only the last face in
            // the list, and is false once a frame without faces has emptied the list. The list is
            // locked so such a frame cannot empty it between the check and the callback.
            synchronized (faceBeans) {
                if (max > 0.6f && !faceBeans.isEmpty()) {
                    getFaceCallback.getFace(faceBeans, true);
                } else {
                    getFaceCallback.getFace(faceBeans, false);
                }
            }
        }

        @Override
        public void over() {
            engine.AFR_FSDK_UninitialEngine();
        }
    }

    /**
     * Writes caption text for face index i. When the list already has one entry per face, slot i
     * is replaced; otherwise the text is appended. This works because the loop empties mismatched
     * lists and visits indices in order. Example: with two faces and an emptied list, i = 0 and i
     * = 1 each append, giving size 2; on the next two-face frame, both calls replace in place.
     */
    private void setDisplayString(List<String> s, int i, String text) {
        // The size check compares against mAFT_FSDKFace, the face list of the frame being
        // processed.
        if (s.size() == mAFT_FSDKFace.size()) {
            if (s.get(i) == null)
                s.add(text);
            else {
                s.set(i, text);
            }
        } else {
            // Appending relies on calls arriving for i = 0, 1, 2 in order after the list was
            // emptied.
            s.add(text);
        }
    }

    /**
     * Needed by both the loop's per-pass report and clickFace in onTouchEvent.
     */
    public void setGetFaceCallback(GetFaceCallback getFaceCallback) {
        this.getFaceCallback = getFaceCallback;
    }

    /**
     * getFace receives the full bean list on every loop pass, with isFind set from the last face's
     * score. clickFace receives an index into the boxes of the most recently drawn frame.
     */
    public interface GetFaceCallback {
        void getFace(List<FaceBean> bean, boolean isFind);

        void clickFace(int pos);

        void takePhoto(Uri photoUri);
    }

    /**
     * Runs on the preview thread. It clears the overlay, then draws each box's icon and its name
     * and company captions in a canvas rotated to match the preview.
     */
    private void draw(Rect[] rects) {
        try {
            canvas = holder.lockCanvas();
            // Paints are created on the first draw and reused afterwards.
            if (paint == null) {
                paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(context.getResources().getColor(R.color.transparent));
                paint.setStyle(Paint.Style.FILL);
            }
            if (textPaint == null) {
                textPaint = new Paint();
                textPaint.setAntiAlias(true);
                textPaint.setColor(context.getResources().getColor(R.color.colorAccent));
                textPaint.setShadowLayer(5f, 5f, 5f, context.getResources().getColor(R.color.text_black));
                textPaint.setTextSize(48);
            }

            if (whitePaint == null) {
                whitePaint = new Paint();
                whitePaint.setColor(getResources().getColor(R.color.white33));
            }

            if (pathPaint == null) {
                pathPaint = new Paint();
            }

            canvas.save();
            // Clears every pixel to transparent, so boxes from the previous frame disappear even
            // when this frame has none.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);

            // Face boxes are in sensor coordinates. Rotating by the camera rotation around the
            // surface center lines them up with the rotated preview.
            canvas.rotate(mCameraRotate, surface.getWidth() / 2, surface.getHeight() / 2);
            // Example: a 1080 by 1920 canvas gives an offset of (1920 - 1080) / 2 = 420.
            if (canvasOffset == -1) {
                canvasOffset = (canvas.getHeight() - canvas.getWidth()) / 2;
            }
            // The fixed horizontal shift differs between mirrored and plain cameras.
            if (mCameraMirror) {
                canvas.translate(-400, canvasOffset);
            } else {
                canvas.translate(-450, canvasOffset);
            }
            if (rects.length > 0) {
                for (int i = 0; i < rects.length; i++) {
                    Rect rect = rects[i];

                    if (mCameraMirror) {
                        // mirror the face rect vertically for the front camera
                        int left = rect.left;
                        // Flips the box across the surface width. Example: with a width of 1080, a
                        // box with top 100 and bottom 300 becomes top 780 and bottom 980.
                        int top = surface.getWidth() - rect.bottom;
                        int right = rect.right;
                        int bottom = surface.getWidth() - rect.top;
                        if (mirrorRect == null) {
                            mirrorRect = new Rect(left, top, right, bottom);
                        } else {
                            mirrorRect.set(left, top, right, bottom);
                        }
                        canvas.drawBitmap(header, null, mirrorRect, pathPaint);
                        // Captions are looked up by box index. If the caption lists hold fewer
                        // entries than there are boxes, the lookup throws and the catch below
                        // abandons the rest of the frame.
                        if (!TextUtils.isEmpty(displayUpString.get(i).trim())) {
                            if (textRect == null) {
                                // In the mirrored case, the caption area extends 200 pixels to the
                                // left of the box.
                                textRect = new Rect(mirrorRect.left, mirrorRect.top, mirrorRect.left - 200, mirrorRect.bottom);
                            } else {
                                textRect.set(mirrorRect.left, mirrorRect.top, mirrorRect.left - 200, mirrorRect.bottom);
                            }
                            canvas.drawRect(textRect, paint);
                            float upTextWidth = textPaint.measureText(displayUpString.get(i).trim());
                            path = new Path();
                            // Text is drawn along a vertical path, offset by the 48-pixel text
                            // size plus 20, so the name runs alongside the box in the rotated
                            // canvas.
                            path.moveTo(textRect.left - 48 - 20, textRect.top);
                            path.lineTo(textRect.left - 48 - 20, textRect.bottom + upTextWidth);
                            if (!TextUtils.isEmpty(displayDownString.get(i).trim())) {
                                float downTextWidth = textPaint.measureText(displayDownString.get(i).trim());
                                path2 = new Path();
                                // The company line sits at twice that offset, with a white
                                // rectangle drawn behind its measured length.
                                path2.moveTo(textRect.left - (48 + 20) * 2, textRect.top);
                                path2.lineTo(textRect.left - (48 + 20) * 2, textRect.bottom + downTextWidth);
                                canvas.drawRect(textRect.left - (48 + 20) * 2 + 48 - 8, textRect.top, textRect.left - (48 + 20) * 2 - 18, textRect.top + downTextWidth, whitePaint);
                            }
                        }
                    } else {
                        // Without mirroring, the icon is drawn directly into the detected box.
                        canvas.drawBitmap(header, null, rect, pathPaint);
                        if (!TextUtils.isEmpty(displayUpString.get(i).trim())) {
                            if (textRect == null) {
                                textRect = new Rect(rect.right, rect.top, rect.right + 200, rect.bottom);
                            } else {
                                textRect.set(rect.right, rect.top, rect.right + 200, rect.bottom);
                            }
                            canvas.drawRect(textRect, paint);
                            float upTextWidth = textPaint.measureText(displayUpString.get(i).trim());
                            path = new Path();
                            // The path runs from bottom to top, so in the rotated canvas the name
                            // reads along the box's side.
                            path.moveTo(textRect.left + 48 + 20, textRect.bottom);
                            path.lineTo(textRect.left + 48 + 20, textRect.top - upTextWidth);
                            if (!TextUtils.isEmpty(displayDownString.get(i).trim())) {
                                float downTextWidth = textPaint.measureText(displayDownString.get(i).trim());
                                path2 = new Path();
                                path2.moveTo(textRect.left + (48 + 20) * 2, textRect.bottom);
                                path2.lineTo(textRect.left + (48 + 20) * 2, textRect.bottom - downTextWidth);
                                canvas.drawRect(textRect.left + (48 + 20) * 2 - 48 + 8, textRect.bottom, textRect.left + (48 + 20) * 2 + 18, textRect.bottom - downTextWidth, whitePaint);
                            }
                        }
                    }

                    // Drawn only when the face has a name: the name uses the 48-pixel size along
                    // path, and the company uses 36 pixels along path2.
                    if (!TextUtils.isEmpty(displayUpString.get(i).trim())) {
                        textPaint.setTextSize(48);
                        canvas.drawTextOnPath(displayUpString.get(i), path, 0, 0, textPaint);
                        textPaint.setTextSize(36);
                        canvas.drawTextOnPath(displayDownString.get(i), path2, 0, 0, textPaint);
                    }
                }
            }

            // Both paths are emptied at the end of the frame, so in a later frame a face that
            // builds no new path2 draws its company text along an empty path.
            if (path != null)
                path.reset();
            if (path2 != null)
                path2.reset();
            canvas.restore();
        } catch (Exception e) {
            // a failed frame is skipped; the canvas is still posted below
        } finally {
            // lockCanvas can return null; in that case nothing is posted.
            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Tap detection runs alongside the pinch detector, which receives every event through the
        // return statement below.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downPosition.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                upPosition.set(event.getX(), event.getY());
                // A tap is a release within 500 ms of the press that moved less than 50 pixels on
                // each axis. For example, a press at (300, 400) released at (320, 430) after 200
                // ms counts as a tap.
                if (event.getEventTime() - event.getDownTime() < 500 && Math.abs(upPosition.x - downPosition.x) < 50
                        && Math.abs(upPosition.y - downPosition.y) < 50) {
                    setEnabled(false);
                    // A copy, since the handler thread replaces nowRect with every frame's boxes.
                    Rect[] rects = nowRect.toArray(new Rect[0]);
                    // Every box containing the touch point reports its index, so overlapping boxes
                    // can each fire clickFace.
                    for (int i = 0; i < rects.length; i++) {
                        Rect rect = rects[i];
                        // Both corners of the box are rotated about the surface center by the
                        // camera rotation, mirroring the canvas rotation used in draw.
                        float[] srcLoc = getLocationFromPointRoundPointAngle(rect.left, rect.top, surface.getWidth() / 2,
                                surface.getHeight() / 2, mCameraRotate);
                        float[] destLoc = getLocationFromPointRoundPointAngle(rect.right, rect.bottom, surface.getWidth() / 2,
                                surface.getHeight() / 2, mCameraRotate);
                        if (mCameraMirror) {
                            // A 180 degree turn about the origin negates both x values. For
                            // example, x values 100 and 300 become -100 and -300, which then serve
                            // as the right and left edges.
                            float[] centerAngleDestLoc = getLocationFromPointRoundPointAngle(srcLoc[0], destLoc[0],
                                    0, 0, 180);
                            Rect faceRect = new Rect((int) centerAngleDestLoc[1], (int) destLoc[1], (int) centerAngleDestLoc[0], (int) srcLoc[1]);
                            faceRect.offset(600, 400);
                            if (faceRect.contains((int) event.getX(), (int) event.getY())) {
                                getFaceCallback.clickFace(i);
                            }
                        } else {
                            // The rotated corners swap roles, so the left and right edges come
                            // from opposite corners. A fixed offset then aligns the box with the
                            // screen.
                            Rect faceRect = new Rect((int) destLoc[0], (int) srcLoc[1], (int) srcLoc[0], (int) destLoc[1]);
                            faceRect.offset(-500, -550);
                            if (faceRect.contains((int) event.getX(), (int) event.getY())) {
                                getFaceCallback.clickFace(i);
                            }
                        }
                    }
                    setEnabled(true);
                }
                break;
        }
        // Returns the pinch detector's result for every event, so both taps and pinches are
        // handled by the same touches.
        return scaleGestureDetector.onTouchEvent(event);

    }

    /**
     * Sets the zoom relative to the level at gesture start. Returning false makes the detector
     * keep accumulating, so each step's factor is measured from the start of the gesture and steps
     * do not compound.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (camera != null) {
            if (camera.getParameters().isZoomSupported()) {
                float scaleFactor = detector.getScaleFactor();
                if (scaleFactor > 1) {
                    // Zooming in adds (int)(factor * 15) only when the result stays strictly
                    // between 0 and maxZoom. For example, zoom 10 with factor 1.2 gives 28, which
                    // is accepted when maxZoom is 30.
                    if (zoom + (int) (scaleFactor * 15) < maxZoom
                            && zoom + (int) (scaleFactor * 15) > 0) {
                        parameters.setZoom(zoom + (int) (scaleFactor * 15));
                        camera.setParameters(parameters);
                    }
                } else {
                    // Zooming out subtracts (int)(15 / factor) only when the result is not
                    // negative. For example, factor 0.8 gives 18, so a zoom of 10 is left
                    // unchanged.
                    if (zoom - (int) (15 / scaleFactor) >= 0) {
                        parameters.setZoom(zoom - (int) (15 / scaleFactor));
                        camera.setParameters(parameters);
                    }
                }
            }
        }
        // Returning false keeps the detector accumulating the scale factor from onScaleBegin.
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Reads parameters, which startPreview sets, so a pinch before the preview starts would
        // find it null. The starting zoom captured here is the base for every onScale step.
        zoom = parameters.getZoom();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (camera != null) {
            // Refocuses once the pinch ends; the focus result is ignored.
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {

                }
            });
        }
    }


    /**
     * Rotates a point about a center by an angle in degrees, using the standard 2D rotation. For
     * example, (2, 0) about (0, 0) by 90 gives roughly (0, 2). With screen y pointing down,
     * positive angles turn clockwise on screen.
     */
    public static float[] getLocationFromPointRoundPointAngle(float srcLocX, float srcLocY,
                                                              float roundX, float roundY, float rotateAngle) {
        // Rounding through float leaves small errors. For 180 degrees the sine is about 1e-16
        // instead of 0, which is negligible after the int casts in onTouchEvent.
        double angle = (float) Math.toRadians(rotateAngle);
        float destX = (float) (Math.cos(angle) * (srcLocX - roundX) - Math.sin(angle) * (srcLocY - roundY)
                + roundX);
        float destY = (float) (Math.sin(angle) * (srcLocX - roundX) + Math.cos(angle) * (srcLocY - roundY)
                + roundY);

        return new float[]{destX, destY};
    }

    /**
     * 把摄像头的角度调整至与UI角度一致
     *
     * @param activity the activity whose display rotation is used
     * @param cameraId camera ID
     * @param camera   the Camera to configure
     */
    public void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {

        //使用摄像头的信息填充一个CameraInfo。
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        //获得手机的方向
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        //根据手机的方向计算相机预览画面应该选择的角度
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        //前置摄像头需要补偿镜像
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera example: a sensor orientation of 270 with display rotation 0 gives (270
            // + 0) % 360 = 270, then (360 - 270) % 360 = 90.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            // Back camera example: a sensor orientation of 90 with display rotation 90 gives (90 -
            // 90 + 360) % 360 = 0. The added 360 keeps the result non-negative.
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }
}
