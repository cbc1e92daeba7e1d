/*
 * Gson response wrapper that reads the security_account JSON field into securityAccount.
 */
package com.zendetor.base.model

import com.google.gson.annotations.SerializedName

data class SecurityAccountResp(
    @SerializedName("security_account")
    val securityAccount: SecurityAccount
)
