package com.ixdalio.rx.network.app;

import com.ixdalio.rx.network.BaseModel;

public class ImageCodeModel extends BaseModel {
    private VCode v_code;

    public VCode getV_code() {
        return v_code;
    }

    public static class VCode {
        /** Base64 of the image, with the token text mixed in. */
        private String code = "";

        public String getCode() {
            return code;
        }
    }
}
