// Stand-in for the ArcSoft face SDK (not published in any registry), written for the calls this app makes.
package com.arcsoft.genderestimation;

/** A gender result. The stand-in never makes one: the app does not read genders. */
public class ASGE_FSDKGender {
}
