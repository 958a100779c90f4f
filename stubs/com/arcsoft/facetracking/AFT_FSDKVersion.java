// Stand-in for the ArcSoft face SDK (not published in any registry), written for the calls this app makes.
package com.arcsoft.facetracking;

import com.arcsoft.FaceSdk;

public class AFT_FSDKVersion extends FaceSdk.Version {
}
