// Stand-in for the ArcSoft face SDK (not published in any registry), written for the calls this app makes.
package com.arcsoft.ageestimation;

import android.graphics.Rect;

import com.arcsoft.FaceSdk;

public class ASAE_FSDKFace extends FaceSdk.Face {
    public ASAE_FSDKFace(Rect rect, int degree) {
        super(rect, degree);
    }
}
