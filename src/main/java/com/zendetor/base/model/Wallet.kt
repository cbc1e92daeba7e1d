/*
 * Holds one wallet's chain name, public address and uuid, which Gson fills from snake_case JSON
 * keys.
 */
package com.zendetor.base.model

import com.google.gson.annotations.SerializedName

data class Wallet(
    @SerializedName("chain_name")
    val chainName: String,
    @SerializedName("public_address")
    val publicAddress: String,
    @SerializedName("uuid")
    val uuid: String,
)
