// Stand-in for the ArcSoft face SDK (not published in any registry), written for the calls this app makes.
package com.arcsoft.facerecognition;

public class AFR_FSDKMatching {
    float score;

    public float getScore() {
        return score;
    }
}
