// Stand-in for the ArcSoft face SDK (not published in any registry), written for the calls this app makes.
package com.arcsoft.ageestimation;

/** An age result. The stand-in never makes one: the app does not read ages. */
public class ASAE_FSDKAge {
}
