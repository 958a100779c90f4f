// Stand-in for the ArcSoft face SDK (not published in any registry), written for the calls this app makes.
package com.arcsoft.facerecognition;

/** A face feature; empty until an engine extracts one into it. */
public class AFR_FSDKFace {
    byte[] featureData;

    public AFR_FSDKFace() {
        this(new byte[0]);
    }

    public AFR_FSDKFace(byte[] featureData) {
        this.featureData = featureData;
    }

    public byte[] getFeatureData() {
        return featureData;
    }

    @Override
    public AFR_FSDKFace clone() {
        return new AFR_FSDKFace(featureData.clone());
    }
}
