/*
 * Builds a Retrofit for a base URL on NetworkUtil's shared OkHttp client.
 */
package com.alvalix.common.provider

import com.zendetor.base.utils.NetworkUtil
import retrofit2.Retrofit

object NetworkProvider {
    fun createRetrofit(url: String): Retrofit = NetworkUtil.getRetrofit(url, NetworkUtil.okHttpClient)
}
