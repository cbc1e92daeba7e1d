/*
 * Adapts a plain Kotlin function to AuthWebHelper.UriCallback, passing each received URI straight
 * to it.
 */
package com.zendetor.network

import android.net.Uri

internal class UriFunctionCallback(
    private val callback: (Uri) -> Unit
) : AuthWebHelper.UriCallback {

    override fun onUriReceived(uri: Uri) = callback.invoke(uri)

}
