// Stand-in for the ArcSoft face SDK (not published in any registry), written for the calls this app makes.
package com.arcsoft.facedetection;

import com.arcsoft.FaceSdk;

public class AFD_FSDKVersion extends FaceSdk.Version {
}
