/*
 * Sends a scanned web-login URL as a GET and reports the outcome to two lambdas, both of which do
 * nothing by default.
 */
package com.ixdalio.rx.network.scan

import com.ixdalio.rx.network.BaseResp
import com.ixdalio.rx.network.BuildConfig
import com.ixdalio.rx.network.Network
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Url

object ApiScan {

    private interface Api {
        @GET
        fun scanLogin(@Url url: String): Call<BaseResp>
    }

    /**
     * Requests the scanned web-login URL itself; success needs a 2xx reply with status 0.
     */
    fun scanLogin(
        url: String,
        success: () -> Unit = {},
        failure: (Int, String) -> Unit = { _, _ -> }
    ) = Network.createApi(Api::class.java, BuildConfig.URL_API).scanLogin(url).enqueue(object : Callback<BaseResp> {
        override fun onResponse(call: Call<BaseResp>, response: Response<BaseResp>) {
            val body = response.body()
            if (response.isSuccessful && body != null && body.status == 0) {
                success()
            } else {
                // A parsed body's status and message come first; without a body, the HTTP code and
                // reason are used. For example, a 404 gives failure(404, its reason).
                failure(body?.status ?: response.code(), body?.message ?: response.message())
            }
        }

        override fun onFailure(call: Call<BaseResp>, t: Throwable) {
            // -1 marks a call that got no reply, and a null exception message becomes empty.
            failure(-1, t.message.orEmpty())
        }
    })
}
