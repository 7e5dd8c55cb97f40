package com.ixdalio.rx.network.app;

import com.ixdalio.rx.network.BaseModel;

/**
 * Reply that carries a Token and a LatestVersion besides BaseModel's status and message.
 */
public class SyncConfigModel extends BaseModel {
    private Token token;
    private LatestVersion version;

    public Token getToken() {
        return token;
    }

    public LatestVersion getVersion() {
        return version;
    }
}
