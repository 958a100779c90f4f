// Stand-in for the ArcSoft face SDK (not published in any registry), written for the calls this app makes.
package com.arcsoft.facetracking;

import android.graphics.Rect;

import com.arcsoft.FaceSdk;

public class AFT_FSDKFace extends FaceSdk.Face {
    AFT_FSDKFace(Rect rect) {
        super(rect, 0);
    }
}
