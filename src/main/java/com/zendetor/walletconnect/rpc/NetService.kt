/*
 * Creates one EvmService backed by a Retrofit EvmRpcApi, built once when NetService is first
 * accessed. Requests use an OkHttp client derived from a shared base client, with 60-second read
 * and connect timeouts and a basic-auth interceptor built from ParticleNetwork's project UUID and
 * client ID. Responses are parsed with the Gson instance from GsonUtils.
 */
package com.zendetor.walletconnect.rpc

import com.blankj.utilcode.util.GsonUtils
import com.zendetor.base.ParticleNetwork
import com.zendetor.base.interceptor.BasicAuthInterceptor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetService {
    const val RPC_VERSION = "2.0"
    private const val DEFAULT_READ_TIMEOUT_SECONDS = 60L
    private const val DEFAULT_CONNECT_TIMEOUT_SECONDS = 60L
    private const val DEFAULT_RESPONSE_CACHE_SIZE: Long = 1024 * 1024 * 10

    private val okHttpClient =
        OkHttpClient.Builder()
            .build()

    private val evmApi: EvmRpcApi
    private val evmService: EvmService

    /**
     * getClient runs inside this block, so the ParticleNetwork project credentials are read at
     * that moment and must be set before anything first touches NetService.
     */
    init {
        evmApi =
            getRetrofit("https://rpc.walletkit.example").create(
                EvmRpcApi::class.java,
            )
        evmService = EvmService(evmApi)
    }

    fun getEvmService(): EvmService = evmService

    private fun getRetrofit(baseUrl: String): Retrofit =
        Retrofit
            .Builder()
            .baseUrl(baseUrl)
            .client(getClient())
            .addConverterFactory(GsonConverterFactory.create(GsonUtils.getGson()))
            .build()

    /**
     * newBuilder derives each new client from the shared base client, and the interceptor receives
     * the credentials as they are at build time.
     */
    private fun getClient(): OkHttpClient {
        val builder =
            okHttpClient
                .newBuilder()
                .readTimeout(DEFAULT_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .connectTimeout(DEFAULT_CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)

        // Authenticates requests with the project credentials
        builder.addInterceptor(BasicAuthInterceptor(ParticleNetwork.getProjectUUID(), ParticleNetwork.getProjectClientID()))
        return builder.build()
    }
}
