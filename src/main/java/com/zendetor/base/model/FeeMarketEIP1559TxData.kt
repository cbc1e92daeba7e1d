/*
 * Parses an EIP-1559 transaction from JSON with Gson and turns it into EIP1559TransactionData.
 * Every field may be absent, and the conversion fills in only data and type.
 */
package com.zendetor.base.model

import com.blankj.utilcode.util.GsonUtils

/**
 * The JSON form of an EIP-1559 (type 0x2) transaction.
 */
data class FeeMarketEIP1559TxData(
    val chainId: String?,
    val from: String?,
    val to: String?,
    val value: String?,
    val data: String?,
    val nonce: String?,
    val gasLimit: String?,
    val type: String?,
    val maxPriorityFeePerGas: String?,
    val maxFeePerGas: String?,
) {
    /**
     * For example {"to":"0xabc"} gives data "0x", type "0x2" and null for every other field.
     */
    fun toEIP1559TransactionData() = EIP1559TransactionData(
        chainId, from, to, value, data ?: "0x", nonce, gasLimit, type ?: "0x2", maxPriorityFeePerGas, maxFeePerGas
    )

    companion object {
        fun fromJson(json: String): FeeMarketEIP1559TxData = GsonUtils.fromJson(json, FeeMarketEIP1559TxData::class.java)
    }
}
