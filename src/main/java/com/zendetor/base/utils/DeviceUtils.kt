/*
 * Returns a persistent device id. When the stored "device_id" setting is null or empty, a random
 * UUID is generated, saved and returned.
 */
package com.zendetor.base.utils

import java.util.UUID

object DeviceUtils {
    fun getDeviceId(): String {
        var deviceId = PrefUtils.getSettingString("device_id", "")
        if (deviceId.isNullOrEmpty()) {
            deviceId = UUID.randomUUID().toString()
            PrefUtils.setSettingString("device_id", deviceId)
        }
        return deviceId
    }
}
