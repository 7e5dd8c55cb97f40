/*
 * Static helpers for account, profile and course-category endpoints. Most requests get an Api
 * proxy through Network.INSTANCE.load against SPECIAL_URL. signUpNew, getOrganization and
 * getPlatformConfig load against the host root and use paths starting with "/", while updateInfo
 * alone uses loadNoEncrypt with a multipart body. Passwords are hashed with Util.md5 and
 * upper-cased before sending, except where signIn skips that step. Each call is enqueued
 * asynchronously; responses are unwrapped for the listener and failures reach onError as the code
 * and message joined by a space. Several public methods are thin wrappers that fill one slot of a
 * shared private method and pass empty strings for the rest.
 */
package com.ixdalio.rx.network.user;

import android.content.Context;
import android.text.TextUtils;

import com.ixdalio.rx.network.BaseModel;
import com.ixdalio.rx.network.Network;
import com.ixdalio.rx.network.Util;
import com.ixdalio.rx.network.callback.RxCallback;
import com.ixdalio.rx.network.course.CourseCategoryModel;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;

public class ApiUser {

    /**
     * Base URL for the relative paths in Api; a path starting with "/" is resolved by Retrofit
     * against the host root and so would drop this /user/ segment.
     */
    private static final String SPECIAL_URL = "https://service.example/user/";

    interface Api {

        @FormUrlEncoded
        @POST("sign_up")
        Call<UserModel> signUp(@Field("login_name") String loginName,
                               @Field("nick_name") String nickName,
                               @Field("password") String password,
                               @Field("sms_code") String smsCode);

        @FormUrlEncoded
        @POST("/training/user_register")
        Call<BaseModel> signUpNew(@Field("user_json") String userJson,
                               @Field("org_id") String orgId,
                               @Field("if_return_user_id") String ifReturnUserId);

        @FormUrlEncoded
        @POST("/training/get_organization_data")
        Call<OrganizationResp> getOrganization(@Field("id") String id,
                                               @Field("root_id") String rootId);

        @GET("/training/getPlatformConfig")
        Call<ConfigResp> getPlatformConfig(@Query("login_name") String loginName);

        /**
         * Besides login name and password, sign-in posts an id field that signUp does not send.
         */
        @FormUrlEncoded
        @POST("sign_in")
        Call<UserModel> signIn(@Field("id") String id,
                               @Field("login_name") String loginName,
                               @Field("password") String password);

        @FormUrlEncoded
        @POST("change_password")
        Call<UserModel> updatePassword(@Field("login_name") String loginName,
                                       @Field("old_pass") String oldPassword,
                                       @Field("new_pass") String newPassword);

        @FormUrlEncoded
        @POST("switch_platform")
        Call<UserModel> updatePlatform(@Field("login_name") String loginName,
                                       @Field("platform_id") String platformId);

        @GET("my_info")
        Call<UserModel> info(@Query("login_name") String loginName);

        /**
         * Text fields come from the map keyed by part name, and avatar supplies the optional file
         * part.
         */
        @Multipart
        @POST("update_user")
        Call<UserModel> updateInfo(@PartMap Map<String, RequestBody> params, @Part MultipartBody.Part avatar);

        @FormUrlEncoded
        @POST("bind_mobile")
        Call<UserModel> bindMobile(@Field("login_name") String loginName, @Field("mobile") String mobile, @Field("sms_code") String smsCode);

        @FormUrlEncoded
        @POST("update_mobile")
        Call<UserModel> updateMobile(@Field("login_name") String loginName, @Field("mobile") String mobile, @Field("sms_code") String smsCode);

        /**
         * Takes no parameters and is parsed as CourseCategoryModel, the same type courseCategories
         * returns.
         */
        @GET("titleList")
        Call<CourseCategoryModel> titleList();

        @GET("courseCategories")
        Call<CourseCategoryModel> courseCategories(@Query("deviceId") String deviceId);

        /**
         * titleId and categories share one endpoint; the caller leaves the one it is not saving as
         * an empty string.
         */
        @FormUrlEncoded
        @POST("saveCourseCategories")
        Call<BaseModel> saveCourseCategories(@Field("userId") String userId,
                                     @Field("deviceId") String deviceId,
                                     @Field("titleId") String titleId,
                                     @Field("categories") String categories);
    }

    /**
     * 注册
     */
    public static void signUp(String loginName, String nickName, String password, String smsCode, final Network.OnResponseModelListener<UserModel.UserInfoModel> listener) {
        // The password is sent as the upper-cased Util.md5 value, while login name, nick name and
        // sms code go unchanged.
        Network.INSTANCE
                .load(Api.class, SPECIAL_URL)
                .signUp(loginName, nickName, Util.md5(password).toUpperCase(Locale.ENGLISH), smsCode)
                .enqueue(new RxCallback<UserModel>() {
                    @Override
                    public void onResponse(UserModel model) {
                        listener.onSuccess(model.getUserInfo());
                    }

                    @Override
                    public void onFailure(int code, String error) {
                        listener.onError(code + " " + error);
                    }
                });
    }

    /**
     * POST /training/user_register
     * @param userJson 用户信息 JSON
     * @param orgId    String of user organization id
     */
    public static void signUpNew(String userJson, String orgId, final Network.OnResponseBaseListener listener) {
        // Loads against the host root because user_register's path is absolute; if_return_user_id
        // is always "0" and the listener receives no data.
        Network.INSTANCE
                .load(Api.class, "https://service.example/")
                .signUpNew(userJson, orgId, "0")
                .enqueue(new RxCallback<BaseModel>() {
                    @Override
                    public void onResponse(BaseModel model) {
                        listener.onSuccess();
                    }

                    @Override
                    public void onFailure(int code, String error) {
                        listener.onError(code + " " + error);
                    }
                });
    }
    /**
     * POST /training/get_organization_data
     * 获取组织机构列表
     * @param id 组织id
     * @param root_id 根id
     */
    public static void getOrganization(String id, String root_id, final Network.OnResponseListListener<OrganizationModel> listener) {
        // Uses the same host-root base; the listener receives the list returned by getData() on
        // the response.
        Network.INSTANCE
                .load(Api.class, "https://service.example/")
                .getOrganization(id, root_id)
                .enqueue(new RxCallback<OrganizationResp>() {
                    @Override
                    public void onResponse(OrganizationResp model) {
                        listener.onSuccess(model.getData());
                    }

                    @Override
                    public void onFailure(int code, String error) {
                        listener.onError(code + " " + error);
                    }
                });
    }

    /**
     * GET /training/getPlatformConfig?login_name=...
     * 获取平台配置
     */
    public static void getPlatformConfig(String login_name, final Network.OnResponseListListener<ConfigModel> listener) {
        // Here the login name comes from the caller instead of from the network config that most
        // other methods read.
        Network.INSTANCE
                .load(Api.class, "https://service.example/")
                .getPlatformConfig(login_name)
                .enqueue(new RxCallback<ConfigResp>() {
                    @Override
                    public void onResponse(ConfigResp model) {
                        listener.onSuccess(model.getData());
                    }

                    @Override
                    public void onFailure(int code, String error) {
                        listener.onError(code + " " + error);
                    }
                });
    }

    /**
     * 登陆，未哈希的密码先做 MD5
     */
    public static void signIn(String id, String loginName, String password, final Network.OnResponseModelListener<UserModel.UserInfoModel> listener) {
        // A 32-character password, the length of an MD5 digest written in hex, is sent unchanged,
        // and an empty one is sent empty. Any other value, such as the 6-character "abc123", goes
        // through Util.md5 and is upper-cased first.
        if (password.length() != 32 && !TextUtils.isEmpty(password)) {
            password = Util.md5(password).toUpperCase(Locale.ENGLISH);
        }
        Network.INSTANCE
                .load(Api.class, SPECIAL_URL)
                .signIn(id, loginName, password)
                .enqueue(new RxCallback<UserModel>() {
                    @Override
                    public void onResponse(UserModel model) {
                        listener.onSuccess(model.getUserInfo());
                    }

                    @Override
                    public void onFailure(int code, String error) {
                        listener.onError(code + " " + error);
                    }
                });
    }


    /**
     * 更新昵称
     */
    public static void updateNickName(String loginName, String nickName, final Network.OnResponseModelListener<UserModel.UserInfoModel> listener) {
        // Each update wrapper fills exactly one slot of updateInfo and passes "" for the rest,
        // which updateInfo leaves out, so only that field plus login_name is sent.
        updateInfo(loginName, nickName, "", "", "", "", listener);
    }

    public static void updateSignature(String loginName, String signature, final Network.OnResponseModelListener<UserModel.UserInfoModel> listener) {
        updateInfo(loginName, "", signature, "", "", "", listener);
    }

    public static void updateSex(String loginName, String sex, final Network.OnResponseModelListener<UserModel.UserInfoModel> listener) {
        updateInfo(loginName, "", "", sex, "", "", listener);
    }

    public static void updateTags(String loginName, String tags, final Network.OnResponseModelListener<UserModel.UserInfoModel> listener) {
        updateInfo(loginName, "", "", "", tags, "", listener);
    }

    public static void updateAvatar(String loginName, String avatar, final Network.OnResponseModelListener<UserModel.UserInfoModel> listener) {
        // avatar is a local file path; updateInfo opens that file and uploads its contents as the
        // avatar part.
        updateInfo(loginName, "", "", "", "", avatar, listener);
    }

    /**
     * Builds a multipart request in which login_name is always present and every other text field
     * is added only when non-empty, so this method cannot set a field to an empty value.
     */
    private static void updateInfo(String loginName, String nickName, String signature, String sex, String tags, String avatar, final Network.OnResponseModelListener<UserModel.UserInfoModel> listener) {

        HashMap<String, RequestBody> params = new HashMap<>();
        // Each text part is created with the MultipartBody.FORM media type, matching the
        // @Multipart request.
        params.put("login_name", RequestBody.create(MultipartBody.FORM, loginName));
        if (!TextUtils.isEmpty(nickName)) {
            params.put("nick_name", RequestBody.create(MultipartBody.FORM, nickName));
        }
        if (!TextUtils.isEmpty(signature)) {
            params.put("signature", RequestBody.create(MultipartBody.FORM, signature));
        }
        if (!TextUtils.isEmpty(sex)) {
            params.put("sex", RequestBody.create(MultipartBody.FORM, sex));
        }
        if (!TextUtils.isEmpty(tags)) {
            params.put("tags", RequestBody.create(MultipartBody.FORM, tags));
        }

        // Stays null when no avatar path is given, and Retrofit then leaves the avatar part out of
        // the body.
        MultipartBody.Part filePart = null;
        if (!TextUtils.isEmpty(avatar)) {
            // The part is named "avatar" and carries the file's own name, so photos/me.jpg uploads
            // as me.jpg; OkHttp reads the file when the body is written, not at this point.
            File file = new File(avatar);
            RequestBody fileBody = RequestBody.create(MultipartBody.FORM, file);
            filePart = MultipartBody.Part.createFormData("avatar", file.getName(), fileBody);
        }

        // Uses loadNoEncrypt instead of the load call that every other request in this class uses.
        Network.INSTANCE
                .loadNoEncrypt(Api.class, SPECIAL_URL)
                .updateInfo(params, filePart)
                .enqueue(new RxCallback<UserModel>() {
                    @Override
                    public void onResponse(UserModel model) {
                        listener.onSuccess(model.getUserInfo());
                    }

                    @Override
                    public void onFailure(int code, String error) {
                        listener.onError(code + " " + error);
                    }
                });
    }

    /**
     * 更新登录密码
     */
    public static void updatePassword(String oldPassword, String newPassword, final Network.OnResponseModelListener<UserModel.UserInfoModel> listener) {
        // Both old and new passwords are hashed and upper-cased as in signUp, with no 32-character
        // check as in signIn, so a value that is already 32 characters long is hashed again.
        Network.INSTANCE
                .load(Api.class, SPECIAL_URL)
                .updatePassword(Network.INSTANCE.getNetworkConfig().getLoginName().invoke(), Util.md5(oldPassword).toUpperCase(Locale.ENGLISH), Util.md5(newPassword).toUpperCase(Locale.ENGLISH))
                .enqueue(new RxCallback<UserModel>() {
                    @Override
                    public void onResponse(UserModel model) {
                        listener.onSuccess(model.getUserInfo());
                    }

                    @Override
                    public void onFailure(int code, String error) {
                        listener.onError(code + " " + error);
                    }
                });
    }

    /**
     * 切换平台
     */
    public static void updatePlatform(String platformId, final Network.OnResponseModelListener<UserModel.UserInfoModel> listener) {
        // The listener receives the user info from the reply to switch_platform, which carries the
        // login name and the new platform id.
        Network.INSTANCE
                .load(Api.class, SPECIAL_URL)
                .updatePlatform(Network.INSTANCE.getNetworkConfig().getLoginName().invoke(), platformId)
                .enqueue(new RxCallback<UserModel>() {
                    @Override
                    public void onResponse(UserModel model) {
                        listener.onSuccess(model.getUserInfo());
                    }

                    @Override
                    public void onFailure(int code, String error) {
                        listener.onError(code + " " + error);
                    }
                });
    }

    /**
     * 获取用户信息
     */
    public static void info(final Network.OnResponseModelListener<UserModel> listener) {
        // Unlike the other user calls, this passes the whole UserModel to the listener instead of
        // its getUserInfo() part.
        Network.INSTANCE
                .load(Api.class, SPECIAL_URL)
                .info(Network.INSTANCE.getNetworkConfig().getLoginName().invoke())
                .enqueue(new RxCallback<UserModel>() {
                    @Override
                    public void onResponse(UserModel model) {
                        listener.onSuccess(model);
                    }

                    @Override
                    public void onFailure(int code, String error) {
                        listener.onError(code + " " + error);
                    }
                });
    }

    /**
     * 绑定手机号
     */
    public static void bindMobile(String mobile, String smsCode, final Network.OnResponseModelListener<UserModel.UserInfoModel> listener) {
        // bindMobile and updateMobile send the same three form fields and differ only in the path,
        // bind_mobile versus update_mobile.
        Network.INSTANCE
                .load(Api.class, SPECIAL_URL)
                .bindMobile(Network.INSTANCE.getNetworkConfig().getLoginName().invoke(), mobile, smsCode)
                .enqueue(new RxCallback<UserModel>() {
                    @Override
                    public void onResponse(UserModel model) {
                        listener.onSuccess(model.getUserInfo());
                    }

                    @Override
                    public void onFailure(int code, String error) {
                        listener.onError(code + " " + error);
                    }
                });
    }

    /**
     * 更新手机号
     */
    public static void updateMobile(String mobile, String smsCode, final Network.OnResponseModelListener<UserModel.UserInfoModel> listener) {
        Network.INSTANCE
                .load(Api.class, SPECIAL_URL)
                .updateMobile(Network.INSTANCE.getNetworkConfig().getLoginName().invoke(), mobile, smsCode)
                .enqueue(new RxCallback<UserModel>() {
                    @Override
                    public void onResponse(UserModel model) {
                        listener.onSuccess(model.getUserInfo());
                    }

                    @Override
                    public void onFailure(int code, String error) {
                        listener.onError(code + " " + error);
                    }
                });
    }

    /**
     * 获取课程类别
     */
    public static void courseCategories(Context context, final Network.OnResponseListListener<CourseCategoryModel.ListModel> listener) {
        // Sends Util.getDeviceId(context) as the deviceId query; the listener gets the list inside
        // CourseCategoryModel.
        Network.INSTANCE
                .load(Api.class, SPECIAL_URL)
                .courseCategories(Util.getDeviceId(context))
                .enqueue(new RxCallback<CourseCategoryModel>() {
                    @Override
                    public void onResponse(CourseCategoryModel model) {
                        listener.onSuccess(model.getList());
                    }

                    @Override
                    public void onFailure(int code, String error) {
                        listener.onError(code + " " + error);
                    }
                });
    }

    /**
     * 获取用户身份列表
     */
    public static void titleList(final Network.OnResponseListListener<CourseCategoryModel.ListModel> listener) {
        // Needs no login name or device id; the reply shares CourseCategoryModel with
        // courseCategories.
        Network.INSTANCE
                .load(Api.class, SPECIAL_URL)
                .titleList()
                .enqueue(new RxCallback<CourseCategoryModel>() {
                    @Override
                    public void onResponse(CourseCategoryModel model) {
                        listener.onSuccess(model.getList());
                    }

                    @Override
                    public void onFailure(int code, String error) {
                        listener.onError(code + " " + error);
                    }
                });
    }

    /**
     * 保存用户身份
     */
    public static void saveUserTitle(Context context, String userId, String title, final Network.OnResponseBaseListener listener) {
        // Passes categories as ""; Retrofit skips only null fields, so an empty categories= entry
        // is still posted.
        saveCourseCategories(context, userId, title, "", listener);
    }

    /**
     * 保存用户选择的课程类别
     */
    public static void saveUserCourseCategories(Context context, String userId, String categories, final Network.OnResponseBaseListener listener) {
        // Mirror of saveUserTitle: titleId is sent empty and categories carries the value.
        saveCourseCategories(context, userId, "", categories, listener);
    }

    /**
     * Shared by the two save wrappers: userId comes from the caller and the device id from the
     * context, and success passes no data to the listener.
     */
    private static void saveCourseCategories(Context context, String userId, String titleId, String categories, final Network.OnResponseBaseListener listener) {
        Network.INSTANCE
                .load(Api.class, SPECIAL_URL)
                .saveCourseCategories(userId, Util.getDeviceId(context), titleId, categories)
                .enqueue(new RxCallback<BaseModel>() {
                    @Override
                    public void onResponse(BaseModel model) {
                        listener.onSuccess();
                    }

                    @Override
                    public void onFailure(int code, String error) {
                        listener.onError(code + " " + error);
                    }
                });
    }
}
