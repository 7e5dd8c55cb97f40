/*
 * Exposes the message endpoints (categories, list, mark as read, detail) as callback functions.
 * Each function fills the login name from Network.networkConfig, enqueues the Retrofit Call
 * asynchronously and returns at once, before any result arrives. All four report results the same
 * way. success runs only when the HTTP response is successful, a body was parsed and its status is
 * 0. Otherwise failure receives the body's status and message, falling back to the HTTP code and
 * reason. Transport errors report -1. Both callbacks default to no-ops.
 */
package com.ixdalio.rx.network.message

import com.ixdalio.rx.network.BaseResp
import com.ixdalio.rx.network.Network
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

object ApiMessage {
    private fun messageApi() = Network.createApi(Api::class.java, "https://learning.example/message/")

    /**
     * These methods return Call objects rather than suspending, so the wrappers below can enqueue
     * them with callbacks.
     */
    interface Api {
        /**
         * 消息分类
         */
        @GET("category")
        fun category(
            @Query("login_name") loginName: String
        ): Call<MessageCategoryResp>

        /**
         * 消息列表
         */
        @GET("list")
        fun list(
            @Query("login_name") loginName: String,
            @Query("category") category: String
        ): Call<MessageListResp>

        /**
         * 已读消息
         */
        @POST("read")
        @FormUrlEncoded
        fun read(
            @Field("login_name") loginName: String,
            @Field("id") messageId: String,
            @Field("category") messageType: String,
        ): Call<BaseResp>

        /**
         * 消息详情
         */
        @GET("info")
        fun info(
            @Query("login_name") loginName: String,
            @Query("id") id: String
        ): Call<MessageInfoResp>
    }

    fun category(
        success: (List<MessageCategoryModel>) -> Unit = {},
        failure: (Int, String) -> Unit = { _, _ -> }
    ) = messageApi().category(Network.networkConfig.loginName()).enqueue(object : Callback<MessageCategoryResp> {
        override fun onResponse(call: Call<MessageCategoryResp>, response: Response<MessageCategoryResp>) {
            val body = response.body()
            // Whenever a body was parsed, its status takes precedence over the HTTP code, even for
            // a 200. For example, HTTP 200 with body status 3 calls failure(3, message), while
            // HTTP 500 with no parsed body calls failure(500, reason phrase).
            if (response.isSuccessful && body != null && body.status == 0) {
                success(body.data)
            } else {
                failure(body?.status ?: response.code(), body?.message ?: response.message())
            }
        }

        override fun onFailure(call: Call<MessageCategoryResp>, t: Throwable) {
            // The value -1 marks a call that produced no usable response, such as a network or
            // body-conversion error. A null exception message becomes an empty string.
            failure(-1, t.message.orEmpty())
        }
    })


    /**
     * The category string is passed through unchanged as a query parameter, and the decoded list
     * goes to success.
     */
    fun list(
        category: String,
        success: (List<MessageModel>) -> Unit = {},
        failure: (Int, String) -> Unit = { _, _ -> }
    ) = messageApi().list(Network.networkConfig.loginName(), category).enqueue(object : Callback<MessageListResp> {
        override fun onResponse(call: Call<MessageListResp>, response: Response<MessageListResp>) {
            val body = response.body()
            if (response.isSuccessful && body != null && body.status == 0) {
                success(body.data)
            } else {
                failure(body?.status ?: response.code(), body?.message ?: response.message())
            }
        }

        override fun onFailure(call: Call<MessageListResp>, t: Throwable) {
            failure(-1, t.message.orEmpty())
        }
    })

    /**
     * Any data in the body is ignored, so only success or failure is signalled. messageType is
     * sent as the form field named category.
     */
    fun read(
        messageId: String,
        messageType: String,
        success: () -> Unit = {},
        failure: (Int, String) -> Unit = { _, _ -> }
    ) = messageApi().read(Network.networkConfig.loginName(), messageId, messageType).enqueue(object : Callback<BaseResp> {
        override fun onResponse(call: Call<BaseResp>, response: Response<BaseResp>) {
            val body = response.body()
            if (response.isSuccessful && body != null && body.status == 0) {
                success()
            } else {
                failure(body?.status ?: response.code(), body?.message ?: response.message())
            }
        }

        override fun onFailure(call: Call<BaseResp>, t: Throwable) {
            failure(-1, t.message.orEmpty())
        }
    })

    /**
     * The id is sent as a query parameter, and the single MessageModel in body.data is handed to
     * success.
     */
    fun info(
        id: String,
        success: (MessageModel) -> Unit = {},
        failure: (Int, String) -> Unit = { _, _ -> }
    ) = messageApi().info(Network.networkConfig.loginName(), id).enqueue(object : Callback<MessageInfoResp> {
        override fun onResponse(call: Call<MessageInfoResp>, response: Response<MessageInfoResp>) {
            val body = response.body()
            if (response.isSuccessful && body != null && body.status == 0) {
                success(body.data)
            } else {
                failure(body?.status ?: response.code(), body?.message ?: response.message())
            }
        }

        override fun onFailure(call: Call<MessageInfoResp>, t: Throwable) {
            failure(-1, t.message.orEmpty())
        }
    })
}
