package com.ixdalio.rx.network.user;

/**
 * One platform setting, such as support_take_user_face with the value "是".
 */
public class ConfigModel {
    private String name;
    private String configValue;

    public String getName() {
        return name;
    }

    public String getConfigValue() {
        return configValue;
    }
}
