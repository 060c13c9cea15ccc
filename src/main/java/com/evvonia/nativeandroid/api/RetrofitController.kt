package com.evvonia.nativeandroid.api

import android.content.Context

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.evvonia.nativeandroid.utils.EvvoniaConfig
import com.evvonia.nativeandroid.utils.myPrefs
import com.evvonia.nativeandroid.utils.NetworkStatus

import java.io.File
import java.io.IOException
import java.util.HashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection

import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 **********************************************************************************************************************
 * Provides Retrofit API instances
 *
 * Custom [JsonDeserializer] is constructed to process the response inside [ApiDataHandler]
 *
 **********************************************************************************************************************
 */

object RetrofitController {

    /*******************************************************************************************************
     * Properties
     ******************************************************************************************************/
    private var instance: Retrofit? = null
    private var baseClient: OkHttpClient? = null

    /*******************************************************************************************************
     * Providers
     ******************************************************************************************************/

    /**
     * Provides a Retrofit client based on the API Tag
     */
    fun getRetrofit(context: Context, apiTag: Int): Retrofit {
        // A new Retrofit and OkHttpClient are built on every call because the Gson deserializer is
        // bound to apiTag; the stored instance is never reused. The clients share one Cache.
        if (instance != null) {
            instance = null
        }
        val des = getDeserializer(apiTag)

        return createInstance(context, des)
    }

    /**
     * Provides a Retrofit client based on the API Tag and passes the context on to the response handling.
     */
    fun getContextRetrofit(context: Context, apiTag: Int): Retrofit {
        if (instance != null) {
            instance = null
        }
        // Same as getRetrofit, but the context also reaches ApiDataHandler.
        val des = getDeserializer(apiTag, context)

        return createInstance(context, des)
    }

    /**
     * Helper method to create Retrofit instance for client.
     */
    private fun createInstance(context: Context, jsonDeserializer: JsonDeserializer<HashMap<String, Any?>>): Retrofit {
        // Every HashMap response body goes through the tag's deserializer; Call<Void> responses
        // skip it. The base URL is read on each call, so a changed endpoint applies to the next
        // client, and Retrofit rejects it unless it ends in "/".
        instance = Retrofit.Builder()
                .baseUrl(myPrefs.apiEndPoint)
                .addConverterFactory(GsonConverterFactory.create(
                        GsonBuilder()
                                .registerTypeAdapter(HashMap::class.java, jsonDeserializer)
                                .enableComplexMapKeySerialization()
                                .setPrettyPrinting()
                                .setVersion(1.0)
                                .create()
                ))
                .client(provideOkHttpClient(context)).build()
        return instance!!
    }

    /**
     ******************************************************************************************************************
     * Customizations
     *
     * Customizations added in Retrofit Http Client
     ******************************************************************************************************************
     */

    /**
     * Allows customization of the retrofit http client
     * [addNetworkInterceptor] rewrites the caching headers of each [okhttp3.Response]
     * so that the response can be stored in cache.
     *
     * [addInterceptor] gets all the [okhttp3.Request] for processing and if device has no internet,
     * it accepts cached responses up to a week old.
     *
     * Only hostnames containing "evvonia.com" are accepted, and their certificate must match the hostname.
     */
    @Synchronized
    private fun provideOkHttpClient(context: Context): OkHttpClient {

        // 10 * 1024 * 1024 = 10 MiB of disk cache under cacheDir/retroquore, built once; every
        // client comes from the first one, sharing its cache, connections and threads. A host must
        // contain "evvonia.com" and also pass the default certificate check.
        val okHttpClientBuilder =  (baseClient ?: OkHttpClient.Builder().cache(Cache(File(context.cacheDir, EvvoniaConfig.defaultCacheDirectory), 10 * 1024 * 1024)).build().also { baseClient = it }).newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .addNetworkInterceptor(networkInterceptor)
                .addInterceptor(getOfflineInterceptor(context))
                .hostnameVerifier { hostname, session ->
                    hostname.contains("evvonia.com") &&
                            HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
                }

        if (myPrefs.devEnabled) {
            // Added after the offline interceptor, so it logs the request with any rewritten
            // Cache-Control.
            okHttpClientBuilder.addInterceptor( HttpLoggingInterceptor().setLevel( HttpLoggingInterceptor.Level.BODY ) )
        }
        return okHttpClientBuilder.build()
    }

    /**
     * Makes the [okhttp3.Response] cacheable when it has no or a non-caching Cache-Control header
     */
    private val networkInterceptor = Interceptor { chain ->
        var response = chain.proceed(chain.request())
        val cacheControl = response.header("Cache-Control")
        // A missing header counts as non-caching too.
        if (cacheControl == null || (cacheControl.contains("no-store") || cacheControl.contains("no-cache") || cacheControl.contains(
                        "must-revalidate"
                ) || cacheControl.contains("max-age=0"))
        ) {
            // max-age=1 keeps the response fresh for one second; it is rewritten before OkHttp
            // decides whether to store it.
            response = response.newBuilder()
                    .removeHeader("Pragma")
                    .removeHeader("pragma")
                    .header("Cache-Control", "public, max-age=1")
                    .build()
        }
        response
    }

    /**
     * Retrieves cached data from [Cache] object
     */
    private fun getOfflineInterceptor(context: Context): Interceptor {
        return object: Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {
                var request = chain.request()
                // Offline, max-stale lets the cache serve responses up to 60*60*24*7 = 604800 s
                // past expiry. Without a cached entry the request still goes to the network and
                // fails there.
                if (!NetworkStatus.isConnected(context)) {
                    request = request.newBuilder()
                            .removeHeader("Pragma")
                            .removeHeader("pragma")
                            .header("Cache-Control", "max-stale=" + 60 * 60 * 24 * 7).build()
                }
                return chain.proceed(request)
            }
        }
    }

    /**
     * Customizes the Response deserialization by handing the raw response to [ApiDataHandler]
     */
    private fun getDeserializer(apiTag: Int): JsonDeserializer<HashMap<String, Any?>> {
        return JsonDeserializer<HashMap<String, Any?>> { json, _, _ ->
            ApiDataHandler.returnResponseByType(apiTag, json.toString())
        }
    }

    private fun getDeserializer(apiTag: Int, context: Context): JsonDeserializer<HashMap<String, Any?>> {
        return JsonDeserializer<HashMap<String, Any?>> { json, _, _ ->
            ApiDataHandler.returnResponseByType(apiTag, json.toString(), context)
        }
    }

}
