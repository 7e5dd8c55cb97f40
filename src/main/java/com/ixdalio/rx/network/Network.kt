package com.ixdalio.rx.network

import android.os.Handler
import android.os.Looper
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * Builds the Retrofit services of every Api class. Replies reach the callbacks on the main thread.
 */
object Network {

    class NetworkConfig {
        /** The signed-in user's login name, set by the app. */
        var loginName: () -> String = { "" }

        /**
         * When not empty, every request goes to this scheme, host and port instead of the host
         * written in the Api class (the path stays). Unless set, the system property rx.backend.
         */
        var backendUrl: String = ""
            get() = field.ifEmpty { System.getProperty("rx.backend") ?: "" }
    }

    val networkConfig = NetworkConfig()

    /** Base of the app's H5 pages. */
    var h5Url: String = BuildConfig.URL_RES.removeSuffix("/")

    private val mainExecutor = Executor { Handler(Looper.getMainLooper()).post(it) }

    private val moshi: Moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()

    internal val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val backend = HttpUrl.parse(networkConfig.backendUrl)
                val request = chain.request()
                if (backend == null) {
                    chain.proceed(request)
                } else {
                    val url = request.url().newBuilder()
                        .scheme(backend.scheme()).host(backend.host()).port(backend.port()).build()
                    chain.proceed(request.newBuilder().url(url).build())
                }
            }
            .build()
    }

    private fun <T> create(service: Class<T>, baseUrl: String): T = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .callbackExecutor(mainExecutor)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
        .create(service)

    /** For the Java Api classes. */
    fun <T> load(service: Class<T>, baseUrl: String): T = create(service, baseUrl)

    /** With the default base, BuildConfig.URL_API. */
    fun <T> load(service: Class<T>): T = create(service, BuildConfig.URL_API)

    /** For multipart uploads. */
    fun <T> loadNoEncrypt(service: Class<T>, baseUrl: String): T = create(service, baseUrl)

    /** For the Kotlin Api objects, with suspend functions or Call results. */
    fun <T> createApi(service: Class<T>, baseUrl: String): T = create(service, baseUrl)

    interface OnResponseBaseListener {
        fun onSuccess()
        fun onFailure(status: Int, message: String)
        fun onError(message: String)
    }

    interface OnResponseModelListener<T> {
        fun onSuccess(model: T?)
        fun onFailure(status: Int, message: String)
        fun onError(message: String)
    }

    interface OnResponseListListener<in T> {
        fun onSuccess(list: List<T>?)
        fun onFailure(status: Int, message: String)
        fun onError(message: String)
    }

    interface OnResponseStringListener {
        fun onSuccess(text: String)
        fun onFailure(status: Int, message: String)
        fun onError(message: String)
    }

    interface OnResponseModel2Listener<A, B> {
        fun onSuccess(a: A?, b: B?)
        fun onFailure(status: Int, message: String)
        fun onError(message: String)
    }
}
