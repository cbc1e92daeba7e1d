package com.alvalix.common.controller

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import com.alvalix.common.ConnectManager

/**
 * Passes the redirect URI to the pending redirect callback, clears it and closes.
 */
class RedirectActivity: Activity() {

    /**
     * The URI may be null. The callback is cleared after its one call, so a later launch of this
     * activity invokes nothing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent.data
        ConnectManager.redirectCallback?.invoke(uri)
        ConnectManager.redirectCallback = null
        finish()
    }
}
