/*
 * An OkHttp interceptor that authenticates every request with the project credentials.
 */
package com.zendetor.base.interceptor

import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds "Authorization: Basic base64(projectUUID:clientKey)" to every request.
 */
class BasicAuthInterceptor(private val projectUUID: String, private val clientKey: String) : Interceptor {
    /**
     * header replaces any Authorization header already on the request rather than adding a second
     * one.
     */
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(
        chain.request().newBuilder().header("Authorization", Credentials.basic(projectUUID, clientKey)).build()
    )
}
