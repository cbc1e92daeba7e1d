/*
 * Reports whether the app's current configuration is in night mode by masking uiMode with
 * UI_MODE_NIGHT_MASK.
 */
package com.zendetor.base.utils

import android.content.res.Configuration
import com.blankj.utilcode.util.Utils

object PNDeviceUtil {

    fun isNightMode(): Boolean {
        val uiMode = Utils.getApp().resources.configuration.uiMode
        return uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }
}
