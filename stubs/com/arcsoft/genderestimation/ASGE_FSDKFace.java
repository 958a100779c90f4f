// Stand-in for the ArcSoft face SDK (not published in any registry), written for the calls this app makes.
package com.arcsoft.genderestimation;

import android.graphics.Rect;

import com.arcsoft.FaceSdk;

public class ASGE_FSDKFace extends FaceSdk.Face {
    public ASGE_FSDKFace(Rect rect, int degree) {
        super(rect, degree);
    }
}
