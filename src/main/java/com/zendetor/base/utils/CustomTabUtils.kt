/*
 * Picks a browser package for Custom Tabs. getDefaultBrowserPkg compares the package that handles
 * a plain https VIEW intent with the packages that expose the Custom Tabs service. It prefers the
 * default browser when it is among them, then the first listed one, and otherwise returns a fixed
 * marker string.
 */
package com.zendetor.base.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri

fun Context.getDefaultBrowser(): String? {
    // The URL only has to look like a web link, so that resolution returns the activity chosen for
    // such links.
    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://browser-check.example/"))
    val resolveInfo: ResolveInfo? =
        packageManager.resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY)
    return resolveInfo?.activityInfo?.packageName
}

fun Context.getCustomTabsBrowsers(): List<String> {
    val list = ArrayList<String>()
    val intent = Intent("android.support.customtabs.action.CustomTabsService")
    val resolveInfoList =
        packageManager.queryIntentServices(intent, 0)
    for (info in resolveInfoList) {
        val packageName = info.serviceInfo.packageName
        list.add(packageName)
    }
    // move chrome to first
    return list.sortedWith { o1, o2 ->
        when {
            // Names containing "chrome" sort ahead of the rest, and sortedWith is stable, so the
            // other names keep their query order.
            o1.contains("chrome") -> -1
            o2.contains("chrome") -> 1
            else -> 0
        }
    }
}

fun Context.getDefaultBrowserPkg(): String {
    val defaultBrowser = getDefaultBrowser()
    val customTabsBrowsers = getCustomTabsBrowsers()
    return when {
        // contains(null) is false, so the !! only runs when a default browser was resolved.
        customTabsBrowsers.contains(defaultBrowser) -> {
            defaultBrowser!!
        }
        customTabsBrowsers.isNotEmpty() -> {
            customTabsBrowsers[0]
        }
        else -> {
            "no_customTab"
        }
    }
}

val ALLOWED_CUSTOM_TABS_PACKAGES = arrayOf(
    "com.android.chrome",
    "com.google.android.apps.chrome",
    "com.chrome.beta",
    "com.chrome.dev"
)
