// Stand-in for the ArcSoft face SDK (not published in any registry), written for the calls this app makes.
package com.arcsoft.facerecognition;

import com.arcsoft.FaceSdk;

public class AFR_FSDKVersion extends FaceSdk.Version {
}
