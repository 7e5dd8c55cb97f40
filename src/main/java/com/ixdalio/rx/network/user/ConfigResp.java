package com.ixdalio.rx.network.user;

import com.ixdalio.rx.network.BaseModel;

import java.util.List;

/**
 * Reply listing platform settings as ConfigModel name and value pairs.
 */
public class ConfigResp extends BaseModel {
    private List<ConfigModel> data;

    public List<ConfigModel> getData() {
        return data;
    }
}
