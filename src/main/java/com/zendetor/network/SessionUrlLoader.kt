/*
 * Requests a key from AuthSessionClient using the session key joined with AuthWebHelper's secret
 * key, then adds it to the builder as the params query value and passes the built URI to the
 * callback.
 */
package com.zendetor.network

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SessionUrlLoader(
    private val builder: Uri.Builder,
    private val callback: AuthWebHelper.UriCallback,
    private val sessionKey: String
) {
    suspend fun load() {
        val secretKey = AuthWebHelper.secretKey
        val key = AuthSessionClient.requestSessionKey(sessionKey + secretKey)
        // Only URI building and the callback run on the main dispatcher; the key request runs in
        // the caller's context.
        withContext(Dispatchers.Main) {
            val uri = builder
                .appendQueryParameter("params", "session_key_$key")
                .build()
            callback.onUriReceived(uri)
        }
    }
}
