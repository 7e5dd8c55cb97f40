// Stand-in for the Baidu face SDK's settings (see FaceSDKManager): the fields the app sets.
package com.baidu.idl.face.platform;

import java.util.List;

public class FaceConfig {
    public int minFaceSize;
    public float notFaceValue;
    public float blurnessValue;
    public float brightnessValue;
    public float occlusionValue;
    public int headPitchValue;
    public int headYawValue;
    public float eyeClosedValue;
    public int cacheImageNum;
    public boolean isOpenMask;
    public float maskValue;
    public List<LivenessTypeEnum> livenessTypeList;
    public boolean livenessRandom;
    public boolean sound;
    public float scale;
    public int cropHeight;
    public float enlargeRatio;
    public int secType;
}
