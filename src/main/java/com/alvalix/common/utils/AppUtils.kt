/*
 * Tells whether a package is installed by asking PackageManager for it and treating
 * NameNotFoundException as absent.
 */
package com.alvalix.common.utils

import android.content.Context
import android.content.pm.PackageManager

object AppUtils {
    fun isAppInstalled(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
