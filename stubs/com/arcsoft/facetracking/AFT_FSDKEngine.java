// Stand-in for the ArcSoft face SDK (not published in any registry), written for the calls this app makes.
package com.arcsoft.facetracking;

import android.graphics.Rect;

import com.arcsoft.FaceSdk;

import java.util.List;

/** Finds faces in each NV21 preview frame. */
public class AFT_FSDKEngine {
    public static final int CP_PAF_NV21 = 2050;
    public static final int AFT_OPF_0_HIGHER_EXT = 5;

    private boolean on;
    private int maxFaces;

    public FaceSdk.Error AFT_FSDK_InitialFaceEngine(String appId, String key, int orientation, int scale, int maxFaces) {
        this.maxFaces = maxFaces;
        on = FaceSdk.licensed;
        return FaceSdk.result(on);
    }

    public FaceSdk.Error AFT_FSDK_GetVersion(AFT_FSDKVersion version) {
        return FaceSdk.version(on, version, "AFT");
    }

    public FaceSdk.Error AFT_FSDK_FaceFeatureDetect(byte[] data, int width, int height, int format, List<AFT_FSDKFace> faces) {
        faces.clear();
        if (on) {
            for (Rect rect : FaceSdk.detect(data, width, height, maxFaces)) faces.add(new AFT_FSDKFace(rect));
        }
        return FaceSdk.result(on);
    }

    public FaceSdk.Error AFT_FSDK_UninitialFaceEngine() {
        on = false;
        return FaceSdk.result(true);
    }
}
