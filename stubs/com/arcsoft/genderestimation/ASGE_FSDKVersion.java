// Stand-in for the ArcSoft face SDK (not published in any registry), written for the calls this app makes.
package com.arcsoft.genderestimation;

import com.arcsoft.FaceSdk;

public class ASGE_FSDKVersion extends FaceSdk.Version {
}
