// Stand-in for the ArcSoft face SDK (not published in any registry), written for the calls this app makes.
package com.arcsoft.genderestimation;

import com.arcsoft.FaceSdk;

import java.util.List;

/** Gender estimation: it keeps the licence but estimates nothing, as the app never reads the genders. */
public class ASGE_FSDKEngine {
    private boolean on;

    public FaceSdk.Error ASGE_FSDK_InitgGenderEngine(String appId, String key) {
        on = FaceSdk.licensed;
        return FaceSdk.result(on);
    }

    public FaceSdk.Error ASGE_FSDK_GetVersion(ASGE_FSDKVersion version) {
        return FaceSdk.version(on, version, "ASGE");
    }

    /** Leaves genders unfilled. */
    public FaceSdk.Error ASGE_FSDK_GenderEstimation_Image(byte[] data, int width, int height, int format, List<ASGE_FSDKFace> faces, List<ASGE_FSDKGender> genders) {
        return FaceSdk.result(on);
    }

    public FaceSdk.Error ASGE_FSDK_UninitGenderEngine() {
        on = false;
        return FaceSdk.result(true);
    }
}
