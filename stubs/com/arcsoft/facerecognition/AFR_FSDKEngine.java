// Stand-in for the ArcSoft face SDK (not published in any registry), written for the calls this app makes.
package com.arcsoft.facerecognition;

import android.graphics.Rect;

import com.arcsoft.FaceSdk;

/** Makes a feature of a face in an NV21 frame and scores two features against each other. */
public class AFR_FSDKEngine {
    public static final int CP_PAF_NV21 = 2050;

    private boolean on;

    public FaceSdk.Error AFR_FSDK_InitialEngine(String appId, String key) {
        on = FaceSdk.licensed;
        return FaceSdk.result(on);
    }

    public FaceSdk.Error AFR_FSDK_GetVersion(AFR_FSDKVersion version) {
        return FaceSdk.version(on, version, "AFR");
    }

    public FaceSdk.Error AFR_FSDK_ExtractFRFeature(byte[] data, int width, int height, int format, Rect rect, int degree, AFR_FSDKFace face) {
        if (on) face.featureData = FaceSdk.feature(data, width, rect);
        return FaceSdk.result(on);
    }

    public FaceSdk.Error AFR_FSDK_FacePairMatching(AFR_FSDKFace a, AFR_FSDKFace b, AFR_FSDKMatching matching) {
        matching.score = on ? FaceSdk.similarity(a.featureData, b.featureData) : 0;
        return FaceSdk.result(on);
    }

    public FaceSdk.Error AFR_FSDK_UninitialEngine() {
        on = false;
        return FaceSdk.result(true);
    }
}
