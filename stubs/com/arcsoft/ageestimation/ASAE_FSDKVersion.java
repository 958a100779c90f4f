// Stand-in for the ArcSoft face SDK (not published in any registry), written for the calls this app makes.
package com.arcsoft.ageestimation;

import com.arcsoft.FaceSdk;

public class ASAE_FSDKVersion extends FaceSdk.Version {
}
