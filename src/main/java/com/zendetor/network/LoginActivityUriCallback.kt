/*
 * Opens each page URI from launchWebFlow in the browser through the held WebActivity's result
 * launcher, so the browser's result returns to that activity. AuthWebHelper.loginFromWeb creates
 * one of these for the login flow.
 */
package com.zendetor.network

import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import com.zendetor.network.controller.WebActivity

/**
 * Forwards every received URI to AuthWebHelper.openAuthUri with the stored WebActivity and result
 * launcher.
 */
internal class LoginActivityUriCallback(
    private val context: WebActivity,
    private val launcher: ActivityResultLauncher<Intent>
) : AuthWebHelper.UriCallback {

    override fun onUriReceived(uri: Uri) {
        AuthWebHelper.openAuthUri(context, launcher, uri)
    }

}
