/*
 * Reads a value from the application's manifest meta-data by key and returns it as a string.
 * Missing metadata, a missing key or any exception during the lookup yields an empty string.
 */
package com.zendetor.base.utils

import android.content.pm.PackageManager
import com.blankj.utilcode.util.Utils

object MetaTool {
    fun getMetaData(key: String): String {
        try {
            val applicationInfo = Utils.getApp().packageManager.getApplicationInfo(
                Utils.getApp().packageName, PackageManager.GET_META_DATA
            )
            if (applicationInfo.metaData != null) {
                return applicationInfo.metaData.get(key)?.toString() ?: ""
            }
        } catch (e: Exception) {
            e.printStackTrace();
        }
        return  ""
    }
}
