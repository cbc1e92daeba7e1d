/*
 * Exposes one shared UserInfoApi built lazily on first access of the object, whose HTTP client
 * adds basic-auth credentials from the project UUID and client ID to every request.
 */
package com.zendetor.network

import com.zendetor.base.ParticleNetwork
import com.zendetor.base.interceptor.BasicAuthInterceptor
import com.zendetor.base.utils.NetworkUtil

object ApiClient {

    val apiService: UserInfoApi

    init {
        // newBuilder starts from NetworkUtil's client settings, so the auth interceptor is added
        // on top of them.
        val okHttpClient = NetworkUtil.getOkHttpClient().newBuilder()
            .addInterceptor(
                BasicAuthInterceptor(
                    ParticleNetwork.getProjectUUID(),
                    ParticleNetwork.getProjectClientID()
                )
            )
            .build()
        val retrofit = NetworkUtil.getRetrofit("https://api.service.example", okHttpClient)

        apiService = retrofit.create(UserInfoApi::class.java)
    }

}
