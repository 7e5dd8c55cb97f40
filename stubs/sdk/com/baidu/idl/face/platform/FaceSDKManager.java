// Stand-in for the Baidu face SDK, which no registry serves: just the members the app calls. Its
// licence check belongs to a licence server that can't be had, so initialize always refuses.
package com.baidu.idl.face.platform;

import android.content.Context;

import com.baidu.idl.face.platform.listener.IInitCallback;

public class FaceSDKManager {
    /** The error the SDK gives when its licence is not accepted. */
    public static final int ERROR_LICENSE = 11;

    private static final FaceSDKManager INSTANCE = new FaceSDKManager();

    private FaceConfig faceConfig = new FaceConfig();

    public static FaceSDKManager getInstance() {
        return INSTANCE;
    }

    public FaceConfig getFaceConfig() {
        return faceConfig;
    }

    public void setFaceConfig(FaceConfig faceConfig) {
        this.faceConfig = faceConfig;
    }

    public void initialize(Context context, String licenseId, String licenseFile, IInitCallback callback) {
        callback.initFailure(ERROR_LICENSE, "License验证失败：" + licenseId);
    }
}
