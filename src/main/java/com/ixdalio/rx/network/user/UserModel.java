/*
 * Reply describing a user: the profile in UserInfoModel, an unread-message count, the platforms
 * the user belongs to and the linked accounts. UserInfoModel's toString returns its Gson JSON, so
 * printing or concatenating it gives JSON rather than an object description. setUserInfo is the
 * one setter, so the profile can be replaced after parsing.
 */
package com.ixdalio.rx.network.user;

import com.google.gson.Gson;
import com.ixdalio.rx.network.BaseModel;

import java.util.List;

public class UserModel extends BaseModel {
    private UserInfoModel userInfo;
    private Count count;

    public UserInfoModel getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfoModel userInfo) {
        this.userInfo = userInfo;
    }

    public Count getCount() {
        return count;
    }

    /**
     * Only the unread message count is read from count.
     */
    public static class Count {
        /** Unread messages. */
        private int message;

        public int getMessage() {
            return message;
        }
    }

    public static class UserInfoModel {
        /**
         * loginName starts as empty while the other strings start as null, so getLoginName stays
         * non-null when no value is set.
         */
        private String loginName = "";
        private String id;
        private String nickName;
        private String sex;
        private String avatarUrl;
        private String signature;
        private String mobile;
        private String activePlatform;
        /**
         * The getter is isInternal(), and because Gson works on fields, the JSON key is isInternal
         * as well.
         */
        private boolean isInternal;
        private List<PlatformIdsModel> platform;
        private List<AccountList> accountList;

        public String getLoginName() {
            return loginName;
        }

        public String getId() {
            return id;
        }

        public String getNickName() {
            return nickName;
        }

        public String getSex() {
            return sex;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }

        public String getSignature() {
            return signature;
        }

        public String getMobile() {
            return mobile;
        }

        public String getActivePlatform() {
            return activePlatform;
        }

        public boolean isInternal() {
            return isInternal;
        }

        public List<PlatformIdsModel> getPlatform() {
            return platform;
        }

        public List<AccountList> getAccountList() {
            return accountList;
        }

        /**
         * The JSON that UserManager stores and reads back with Gson.
         */
        @Override
        public String toString() {
            // A new Gson is built on each call, and it writes nested lists as well. Null fields
            // are left out, since Gson skips nulls by default.
            return new Gson().toJson(this);
        }
    }

    public static class PlatformIdsModel {
        private String platformId;
        private String platformName;

        public String getPlatformId() {
            return platformId;
        }

        public String getPlatformName() {
            return platformName;
        }
    }

    /**
     * The snake_case field names mean Gson reads and writes the keys login_name and avatar_url as
     * they stand.
     */
    public static class AccountList {
        private String id;
        private String login_name = "";
        private String avatar_url;

        public String getId() {
            return id;
        }

        public String getLogin_name() {
            return login_name;
        }

        public String getAvatar_url() {
            return avatar_url;
        }
    }
}
