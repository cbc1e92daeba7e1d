/*
 * Parses a legacy transaction's JSON with Gson and converts it to LegacyTransactionData.
 */
package com.zendetor.base.model

import com.blankj.utilcode.util.GsonUtils

/**
 * The JSON form of a legacy transaction.
 */
data class TxData(
    val chainId: String?,
    val from: String?,
    val to: String?,
    val value: String?,
    val data: String?,
    val nonce: String?,
    val gasLimit: String?,
    val gasPrice: String?,
    val type: String?,
) {
    /**
     * A missing data becomes "0x" and a missing type becomes "0x0", while action and gasLevel keep
     * their null defaults; {"to":"0xabc"} leaves every other field null.
     */
    fun toLegacyTransactionData() =
        LegacyTransactionData(chainId, from, to, value, data ?: "0x", nonce, gasLimit, gasPrice, type ?: "0x0")

    companion object {
        fun fromJson(json: String): TxData = GsonUtils.fromJson(json, TxData::class.java)
    }
}
