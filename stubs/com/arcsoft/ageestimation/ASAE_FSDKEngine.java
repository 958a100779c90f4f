// Stand-in for the ArcSoft face SDK (not published in any registry), written for the calls this app makes.
package com.arcsoft.ageestimation;

import com.arcsoft.FaceSdk;

import java.util.List;

/** Age estimation: it keeps the licence but estimates nothing, as the app never reads the ages. */
public class ASAE_FSDKEngine {
    private boolean on;

    public FaceSdk.Error ASAE_FSDK_InitAgeEngine(String appId, String key) {
        on = FaceSdk.licensed;
        return FaceSdk.result(on);
    }

    public FaceSdk.Error ASAE_FSDK_GetVersion(ASAE_FSDKVersion version) {
        return FaceSdk.version(on, version, "ASAE");
    }

    /** Leaves ages unfilled. */
    public FaceSdk.Error ASAE_FSDK_AgeEstimation_Image(byte[] data, int width, int height, int format, List<ASAE_FSDKFace> faces, List<ASAE_FSDKAge> ages) {
        return FaceSdk.result(on);
    }

    public FaceSdk.Error ASAE_FSDK_UninitAgeEngine() {
        on = false;
        return FaceSdk.result(true);
    }
}
