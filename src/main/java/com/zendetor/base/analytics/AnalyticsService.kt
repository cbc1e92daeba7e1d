/*
 * Sends analytics events as JSON POSTs to one fixed endpoint without waiting for a reply. Both
 * public methods funnel into post, which serializes its argument with Gson and enqueues it on the
 * client NetworkUtil shares. Callers return at once, on any thread.
 */
package com.zendetor.base.analytics

import android.util.Log
import com.blankj.utilcode.util.GsonUtils
import com.zendetor.base.ParticleNetwork
import com.zendetor.base.model.AnalyticsBody
import com.zendetor.base.utils.DeviceUtils
import com.zendetor.base.utils.NetworkUtil
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Events are posted in the background on the shared client; a failure is only logged.
 */
object AnalyticsService {
    private const val URL = "https://api.service.example/analytics"

    fun logWithParticle(action: AnalyticsAction) {
        // The map becomes a JSON object with the keys action, chain_id and device_id, read from
        // ParticleNetwork and DeviceUtils at call time.
        post(mapOf("action" to action.value(), "chain_id" to ParticleNetwork.getChainId(), "device_id" to DeviceUtils.getDeviceId()))
    }

    fun active(body: AnalyticsBody) {
        post(body)
    }

    private fun post(body: Any) {
        val request = Request.Builder().url(URL)
            .post(GsonUtils.toJson(body).toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        // enqueue runs the call on OkHttp's own threads, so nothing here blocks the caller.
        NetworkUtil.getOkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w("AnalyticsService", "event not sent", e)
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is closed unread, which releases the connection whatever the status
                // code.
                response.close()
            }
        })
    }
}
