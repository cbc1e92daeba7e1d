/*
 * Requests a session key by posting {"data": data} as JSON with basic-auth project credentials and
 * reading the "key" field of the JSON reply.
 */
package com.zendetor.network

import com.google.gson.Gson
import com.zendetor.base.ParticleNetwork
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object AuthSessionClient {
    fun requestSessionKey(data: String): String {
        val client = OkHttpClient()
        val mediaType = "application/json; charset=utf-8".toMediaType()
        val requestBody = Gson().toJson(mapOf("data" to data))
        val body = requestBody.toRequestBody(mediaType)
        val request =
            Request.Builder().url("https://api.service.example/auth-sessions").addHeader(
                "Authorization",
                Credentials.basic(ParticleNetwork.getProjectUUID(), ParticleNetwork.getProjectClientID())
            ).post(body).build()
        // execute is synchronous, so this call blocks the calling thread until the reply arrives.
        val response = client.newCall(request).execute()
        val responseText = response.body!!.string()
        val result = Gson().fromJson(responseText, Map::class.java)
        // A reply without a "key" string makes this cast throw instead of returning.
        return result["key"] as String

    }
}
