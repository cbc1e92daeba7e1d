/*
 * Opens a URI in a browser, pinned to one package when one is reported.
 */
package com.zendetor.base.browser.utils.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.zendetor.base.utils.getDefaultBrowserPkg

object BrowserUtils {
    /**
     * Opens uri in the browser CustomTabUtils picks (one offering Custom Tabs), else in any browser.
     */
    fun loadURI(context: Context, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        val pkg = context.getDefaultBrowserPkg()
        // With "no_customTab" the intent stays implicit and the system picks a handler.
        if (pkg != "no_customTab") intent.setPackage(pkg)
        // A non-Activity context cannot start an activity outside a new task.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
