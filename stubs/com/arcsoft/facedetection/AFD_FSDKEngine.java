// Stand-in for the ArcSoft face SDK (not published in any registry), written for the calls this app makes.
package com.arcsoft.facedetection;

import android.graphics.Rect;

import com.arcsoft.FaceSdk;

import java.util.List;

/** Finds faces in still NV21 images. */
public class AFD_FSDKEngine {
    private boolean on;
    private int maxFaces;

    public FaceSdk.Error AFD_FSDK_InitialFaceEngine(String appId, String key, int orientation, int scale, int maxFaces) {
        this.maxFaces = maxFaces;
        on = FaceSdk.licensed;
        return FaceSdk.result(on);
    }

    public FaceSdk.Error AFD_FSDK_GetVersion(AFD_FSDKVersion version) {
        return FaceSdk.version(on, version, "AFD");
    }

    public FaceSdk.Error AFD_FSDK_StillImageFaceDetection(byte[] data, int width, int height, int format, List<AFD_FSDKFace> faces) {
        faces.clear();
        if (on) {
            for (Rect rect : FaceSdk.detect(data, width, height, maxFaces)) faces.add(new AFD_FSDKFace(rect));
        }
        return FaceSdk.result(on);
    }

    public FaceSdk.Error AFD_FSDK_UninitialFaceEngine() {
        on = false;
        return FaceSdk.result(true);
    }
}
