/*
 * Holds one shared OkHttpClient with 60-second read and write timeouts. It also builds Retrofit
 * instances that use a given client and a Gson converter built on GsonUtils' Gson.
 */
package com.zendetor.base.utils

import com.blankj.utilcode.util.GsonUtils
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkUtil {
    @JvmField
    val okHttpClient = OkHttpClient.Builder()
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    fun getOkHttpClient(): OkHttpClient = okHttpClient

    fun getRetrofit(
        baseUrl: String,
        client: OkHttpClient
    ): Retrofit {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(GsonUtils.getGson()))
            .build()
    }
}
