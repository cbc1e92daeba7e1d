/*
 * Reads the saved user-info JSON from preferences, either as a string with sensitive fields
 * removed or parsed into SimpleUserInfo. Both methods return null when nothing is saved or parsing
 * fails.
 */
package com.zendetor.base.utils

import com.blankj.utilcode.util.GsonUtils
import com.zendetor.base.model.SimpleUserInfo

import org.json.JSONObject

object UserRepo {
    const val LOGIN_OUTPUT = "login_output"
    const val USER_INFO = "user_info"

    // Stored user info without the token and third-party user info
    fun getLogUserInfo():String? {
        var simpleUserInfo:String? = null
        val savedUserInfo = PrefUtils.getSettingString(USER_INFO, null)
        if (!savedUserInfo.isNullOrEmpty()) {
            try {
                val jObj = JSONObject(savedUserInfo)
                val token = jObj.optString("token")
                // The token is removed only when it is non-empty, so an empty token stays in the
                // output.
                if (token.isNotEmpty()) {
                    jObj.remove("token")
                }
                val thirdpartyUserInfo = jObj.optString("thirdparty_user_info")
                if (thirdpartyUserInfo.isNotEmpty()) {
                    jObj.remove("thirdparty_user_info")
                }
                simpleUserInfo = jObj.toString()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return simpleUserInfo
    }

    fun getLogSimpleUserInfo():SimpleUserInfo? {
        var simpleUserInfo:SimpleUserInfo? = null
        val savedUserInfo = PrefUtils.getSettingString(USER_INFO, null)
        if (!savedUserInfo.isNullOrEmpty()) {
            try {
                // Parses the raw stored JSON without the field removal done by getLogUserInfo.
                simpleUserInfo = GsonUtils.fromJson(savedUserInfo, SimpleUserInfo::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return simpleUserInfo
    }
}
