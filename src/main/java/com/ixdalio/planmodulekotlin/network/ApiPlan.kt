/*
 * Wraps a Retrofit interface of plan endpoints. Each public method fills in its query or form
 * fields, enqueues the call and passes the reply through callback to one of the listener's three
 * methods. Replies are read as DataResp, a BaseResp with an optional data payload, except
 * saveProgress, which expects a bare BaseResp. checkCoursePlayStatus is the one suspend call: it
 * returns the reply itself and takes the login name from Network's config instead of a parameter.
 */
package com.ixdalio.planmodulekotlin.network

import com.ixdalio.planmodulekotlin.entities.Chapter
import com.ixdalio.planmodulekotlin.entities.ClassifyEntity
import com.ixdalio.planmodulekotlin.entities.PlanInfoEntity
import com.ixdalio.planmodulekotlin.entities.PlanListEntity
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

/**
 * The plan module's requests. Each reply reaches the listener's onSuccess with its data when its
 * status is 0, onFailure with the status and message otherwise, onError when the call fails.
 */
class ApiPlan {

    /**
     * data stays null when the reply carries none, and listeners then get null from onSuccess.
     */
    class DataResp<T>(val data: T? = null) : BaseResp()

    private interface Api {
        @GET("list")
        fun planList(@Query("login_name") loginName: String): Call<DataResp<List<PlanListEntity>>>

        @GET("info")
        fun planInfo(@Query("login_name") loginName: String, @Query("plan_id") planId: String): Call<DataResp<PlanInfoEntity>>

        /**
         * Retrofit leaves out null query parameters, so a null required, feeSort or hourSort sends
         * no filter or sort at all.
         */
        @GET("unselected_courses")
        fun unselectedCourses(
            @Query("login_name") loginName: String,
            @Query("plan_id") planId: String,
            @Query("classify_id") classifyId: String,
            @Query("required") required: Boolean?,
            @Query("fee_sort") feeSort: String?,
            @Query("hour_sort") hourSort: String?,
            @Query("page") page: Int,
            @Query("page_size") pageSize: Int
        ): Call<DataResp<PlanInfoEntity>>

        @GET("unselected_courses_category")
        fun unselectedCoursesCategory(
            @Query("login_name") loginName: String,
            @Query("plan_id") planId: String,
            @Query("parent_id") parentId: String
        ): Call<DataResp<List<ClassifyEntity>>>

        @GET("chapters")
        fun chapters(
            @Query("login_name") loginName: String,
            @Query("plan_id") planId: String,
            @Query("course_id") courseId: String
        ): Call<DataResp<List<Chapter>>>

        /**
         * Sent as a form body, with seconds sent as text.
         */
        @FormUrlEncoded
        @POST("save_progress")
        fun saveProgress(
            @Field("login_name") loginName: String,
            @Field("plan_id") planId: String,
            @Field("course_id") courseId: String,
            @Field("chapter_id") chapterId: String,
            @Field("seconds") seconds: String
        ): Call<BaseResp>

        /**
         * As a suspend function, Retrofit returns the body directly. On a failed call or a non-2xx
         * reply it throws instead of using a callback.
         */
        @GET("check_play_status")
        suspend fun checkCoursePlayStatus(
            @Query("login_name") loginName: String,
            @Query("plan_id") planId: String,
            @Query("chapter_id") chapterId: String
        ): BaseResp
    }

    private val api = Network.createApi(Api::class.java, "https://learning.example/plan/")

    fun planList(loginName: String, listener: Network.OnResponseListListener<PlanListEntity>) =
        api.planList(loginName).enqueue(callback({ listener.onSuccess(it.data) }, listener::onFailure, listener::onError))

    fun planInfo(loginName: String, planId: String, listener: Network.OnResponseModelListener<PlanInfoEntity>) =
        api.planInfo(loginName, planId).enqueue(callback({ listener.onSuccess(it.data) }, listener::onFailure, listener::onError))

    /** A page of 10 of the plan's courses not chosen yet; page numbers start at 1. */
    fun unselectedCourses(
        loginName: String, planId: String, classifyId: String, required: Boolean?, feeSort: String?,
        hourSort: String?, page: Int, listener: Network.OnResponseModelListener<PlanInfoEntity>
    ) = api.unselectedCourses(loginName, planId, classifyId, required, feeSort, hourSort, page, 10)
        .enqueue(callback({ listener.onSuccess(it.data) }, listener::onFailure, listener::onError))

    fun unselectedCoursesCategory(
        loginName: String, planId: String, parentId: String, listener: Network.OnResponseListListener<ClassifyEntity>
    ) = api.unselectedCoursesCategory(loginName, planId, parentId)
        .enqueue(callback({ listener.onSuccess(it.data) }, listener::onFailure, listener::onError))

    fun chapters(loginName: String, planId: String, courseId: String, listener: Network.OnResponseListListener<Chapter>) =
        api.chapters(loginName, planId, courseId).enqueue(callback({ listener.onSuccess(it.data) }, listener::onFailure, listener::onError))

    /**
     * listener.onSuccess takes no argument here, so no field of the reply beyond status and
     * message is read.
     */
    fun saveProgress(
        loginName: String, planId: String, courseId: String, chapterId: String, seconds: String,
        listener: Network.OnResponseBaseListener
    ) = api.saveProgress(loginName, planId, courseId, chapterId, seconds)
        .enqueue(callback({ listener.onSuccess() }, listener::onFailure, listener::onError))

    /** Whether the user may go on playing the chapter now; status 0 says yes. */
    suspend fun checkCoursePlayStatus(planId: String, chapterId: String): BaseResp =
        api.checkCoursePlayStatus(Network.networkConfig.loginName(), planId, chapterId)

    /**
     * Shared by every enqueued call. R is the reply type that the endpoint declares.
     */
    private fun <R : BaseResp> callback(
        success: (R) -> Unit, failure: (Int, String) -> Unit, error: (String) -> Unit
    ) = object : Callback<R> {
        override fun onResponse(call: Call<R>, response: Response<R>) {
            val body = response.body()
            when {
                // Retrofit gives no body for a non-2xx reply, so a 500 reaches failure as 500 with
                // the HTTP message. A body missing for any other reason also takes this branch.
                body == null -> failure(response.code(), response.message())
                // A body with status 3 goes to failure with 3 and its own message. Only status 0
                // counts as success.
                body.status != 0 -> failure(body.status, body.message)
                else -> success(body)
            }
        }

        // A transport failure without a message reaches error as an empty string.
        override fun onFailure(call: Call<R>, t: Throwable) = error(t.message.orEmpty())
    }
}
