/*
 * Gson maps the service's snake_case keys to these flags through SerializedName.
 */
package com.zendetor.base.model

import com.google.gson.annotations.SerializedName

data class SecurityAccount(
    @SerializedName("has_set_payment_password")
    val hasSetPaymentPassword: Boolean,
    @SerializedName("has_set_master_password")
    val hasSetMasterPassword: Boolean,
)
