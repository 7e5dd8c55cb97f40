package com.ixdalio.face.utils;

/**
 * Holds the image that the face capture took until BaiduFace has handed it on.
 */
public class IntentUtils {
    private static final IntentUtils INSTANCE = new IntentUtils();

    private String faceImage;

    public static IntentUtils getInstance() {
        return INSTANCE;
    }

    public void setFaceImage(String faceImage) {
        this.faceImage = faceImage;
    }

    public void release() {
        faceImage = null;
    }
}
