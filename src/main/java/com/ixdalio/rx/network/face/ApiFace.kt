/*
 * Wraps the face-verification HTTP endpoints as suspend functions that return the parsed response,
 * so callers must run them in a coroutine. Each public function calls Network.createApi against a
 * fixed base URL and forwards its arguments to the matching Retrofit method. Every wrapper except
 * faceForLoginOrRegister takes the login name from Network.networkConfig. No state is kept between
 * calls.
 */
package com.ixdalio.rx.network.face

import com.ixdalio.rx.network.BaseResp
import com.ixdalio.rx.network.Network
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

object ApiFace {
    /**
     * Because faceApi is a function and not a property, Network.createApi runs again on every
     * request made through this object.
     */
    private fun faceApi() = Network.createApi(Api::class.java, "https://learning.example/gpuserVerify/")

    /**
     * The interface is private, so callers reach these endpoints only through the wrappers below.
     * Retrofit's suspend support lets each method return the decoded body directly instead of a
     * Call.
     */
    private interface Api {
        @GET("getCourseTakeTimes")
        suspend fun getCourseTakeTimes(
            @Query("login_name") loginName: String,
            @Query("trainplanId") trainPlanId: String,
            @Query("courseId") courseId: String,
            @Query("sectionId") sectionId: String
        ): CourseFaceTimesResp

        // This is a form-encoded POST that sends the face image as a plain string field next to
        // the course identifiers.
        @POST("getUserAppFaceResult")
        @FormUrlEncoded
        suspend fun getUserAppFaceResult(
            @Field("login_name") loginName: String,
            @Field("trainplanId") trainPlanId: String,
            @Field("courseId") courseId: String,
            @Field("sectionId") sectionId: String,
            @Field("faceImage") faceImage: String
        ): BaseResp

        /**
         * 扫码人脸识别
         */
        @POST("getUserFaceResult")
        @FormUrlEncoded
        suspend fun getUserFaceResult(
            @Field("login_name") loginName: String,
            @Field("token") token: String,
            @Field("faceImage") faceImage: String
        ): BaseResp

        /**
         * 登陆人脸认证
         */
        @POST("userfaceMatch")
        @FormUrlEncoded
        suspend fun userFaceMatch(
            @Field("login_name") loginName: String,
            @Field("faceImage") faceImage: String
        ): BaseResp

        /**扫码人脸成功,更新状态到后台
         *
         */
        @POST("updateAppScanResult")
        @FormUrlEncoded
        suspend fun updateAppScanResult(
            @Field("login_name") loginName: String,
            @Field("token") token: String
        ): BaseResp
    }

    /**
     * Tells the server that the face scan for this token succeeded; the login name comes from
     * config.
     */
    suspend fun updateScanStatus(token: String): BaseResp {
        return faceApi().updateAppScanResult(
            loginName = Network.networkConfig.loginName(),
            token = token
        )
    }

    suspend fun faceForScan(token: String, faceImage: String): BaseResp {
        return faceApi().getUserFaceResult(
            loginName = Network.networkConfig.loginName(),
            token = token,
            faceImage = faceImage
        )
    }

    /**
     * Fetches the course face-check times for one section. The response's data list holds the
     * strings the server returns.
     */
    suspend fun getCourseFaceTimes(
        trainPlanId: String,
        courseId: String,
        sectionId: String
    ): CourseFaceTimesResp {
        return faceApi().getCourseTakeTimes(
            loginName = Network.networkConfig.loginName(),
            trainPlanId = trainPlanId,
            courseId = courseId,
            sectionId = sectionId
        )
    }

    suspend fun faceForCourse(
        trainPlanId: String,
        courseId: String,
        sectionId: String,
        faceImage: String
    ): BaseResp {
        return faceApi().getUserAppFaceResult(
            loginName = Network.networkConfig.loginName(),
            trainPlanId = trainPlanId,
            courseId = courseId,
            sectionId = sectionId,
            faceImage = faceImage
        )
    }

    /**
     * Unlike the other wrappers, this one takes the login name from the caller rather than from
     * Network.networkConfig.
     */
    suspend fun faceForLoginOrRegister(loginName: String, faceImage: String): BaseResp {
        return faceApi().userFaceMatch(loginName, faceImage)
    }
}
