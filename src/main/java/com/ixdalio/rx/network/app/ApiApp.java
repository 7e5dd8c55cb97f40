package com.ixdalio.rx.network.app;

import android.content.Context;
import android.os.Build;

import com.ixdalio.rx.network.BaseModel;
import com.ixdalio.rx.network.Network;
import com.ixdalio.rx.network.Util;
import com.ixdalio.rx.network.callback.RxCallback;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * 应用相关接口
 */

public class ApiApp {
    private static final String SPECIAL_URL = "http://api.example/rongxue/";

    public static void smsCode(String mobile, String v_code, String flag, Network.OnResponseStringListener listener) {
        Api api = Network.INSTANCE.load(Api.class, SPECIAL_URL);
        api.smsCode(mobile, v_code, flag).enqueue(new RxCallback<SmsCodeModel>() {
            @Override
            public void onResponse(SmsCodeModel model) {
                listener.onSuccess(model.getCode() == null ? "" : model.getCode());
            }

            @Override
            public void onFailure(int code, String desc) {
                listener.onError(desc);
            }
        });
    }

    public static void imageCode(String mobile, String flag, Network.OnResponseModelListener<ImageCodeModel.VCode> listener) {
        Api api = Network.INSTANCE.load(Api.class, SPECIAL_URL);
        api.imageCode(mobile, flag).enqueue(new RxCallback<ImageCodeModel>() {
            @Override
            public void onResponse(ImageCodeModel model) {
                listener.onSuccess(model.getV_code());
            }

            @Override
            public void onFailure(int code, String desc) {
                listener.onError(desc);
            }
        });
    }

    public static void syncConfig(Context context, int build, String channel, String bd_channel_id, String bd_user_id, Network.OnResponseModel2Listener<Token, LatestVersion> listener) {
        Api api = Network.INSTANCE.load(Api.class, SPECIAL_URL);
        api.syncConfig(Network.INSTANCE.getNetworkConfig().getLoginName().invoke(),
                Util.getDeviceId(context),
                "android " + Build.VERSION.RELEASE,
                Build.MODEL,
                build,
                channel,
                "",
                Util.getInstalledApp(context),
                bd_channel_id,
                bd_user_id).enqueue(new RxCallback<SyncConfigModel>() {
            @Override
            public void onResponse(SyncConfigModel model) {
                listener.onSuccess(model.getToken(), model.getVersion());
            }

            @Override
            public void onFailure(int code, String desc) {
                listener.onError(desc);
            }
        });
    }

    public static void addFavor(String businessId, String flag, Network.OnResponseBaseListener listener) {
        Api api = Network.INSTANCE.load(Api.class);
        api.addFavor(Network.INSTANCE.getNetworkConfig().getLoginName().invoke(), businessId, flag).enqueue(new RxCallback<BaseModel>() {
            @Override
            public void onResponse(BaseModel model) {
                listener.onSuccess();
            }

            @Override
            public void onFailure(int code, String desc) {
                listener.onError(desc);
            }
        });
    }

    public static void removeFavor(String businessId, String flag, Network.OnResponseBaseListener listener) {
        Api api = Network.INSTANCE.load(Api.class);
        api.removeFavor(Network.INSTANCE.getNetworkConfig().getLoginName().invoke(), businessId, flag).enqueue(new RxCallback<BaseModel>() {
            @Override
            public void onResponse(BaseModel model) {
                listener.onSuccess();
            }

            @Override
            public void onFailure(int code, String desc) {
                listener.onError(desc);
            }
        });
    }

    interface Api {
        @GET("sms_code")
        Call<SmsCodeModel> smsCode(@Query("login_name") String mobile, @Query("identity_code") String v_code, @Query("type") String flag);

        @GET("verification_code")
        Call<ImageCodeModel> imageCode(@Query("login_name") String mobile, @Query("type") String flag);

        @FormUrlEncoded
        @POST("sync_config")
        Call<SyncConfigModel> syncConfig(@Field("login_name") String mobile,
                                         @Field("did") String did,
                                         @Field("os") String os,
                                         @Field("model") String model,
                                         @Field("build") int build,
                                         @Field("source") String source,
                                         @Field("geo") String geo,
                                         @Field("apps") String apps,
                                         @Field("bd_channel_id") String bd_channel_id,
                                         @Field("bd_user_id") String bd_user_id);

        @FormUrlEncoded
        @POST("favor")
        Call<BaseModel> addFavor(@Field("login_name") String mobile, @Field("business_id") String businessId, @Field("type") String flag);

        @FormUrlEncoded
        @POST("unfavor")
        Call<BaseModel> removeFavor(@Field("login_name") String mobile, @Field("business_id") String businessId, @Field("type") String flag);

    }
}
