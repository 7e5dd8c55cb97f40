// Stand-in for the Baidu face SDK's liveness actions (see FaceSDKManager).
package com.baidu.idl.face.platform;

public enum LivenessTypeEnum {
    Eye
}
