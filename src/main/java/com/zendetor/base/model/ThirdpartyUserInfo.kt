/*
 * Pairs a provider string with user details read from the user_info JSON field.
 */
package com.zendetor.base.model

import com.google.gson.annotations.SerializedName

data class ThirdpartyUserInfo(
    val provider: String,
    @SerializedName("user_info")
    val userInfo: InnerThirdpartyUserInfo
)
