/*
 * Wallet record in which chain_name keeps its JSON name and public_address maps to publicAddress.
 */
package com.zendetor.base.model

import com.google.gson.annotations.SerializedName

data class SimpleWallet(
    val chain_name: String,
    @SerializedName("public_address")
    val publicAddress: String,
    val uuid: String
)
