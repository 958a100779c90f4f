// Stand-in for the ArcSoft face SDK (not published in any registry), written for the calls this app makes.
package com.arcsoft.facedetection;

import android.graphics.Rect;

import com.arcsoft.FaceSdk;

public class AFD_FSDKFace extends FaceSdk.Face {
    AFD_FSDKFace(Rect rect) {
        super(rect, 0);
    }
}
