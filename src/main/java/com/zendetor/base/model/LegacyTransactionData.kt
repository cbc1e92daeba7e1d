package com.zendetor.base.model

/**
 * A type 0x0 transaction; numeric fields are hex text, as in EIP1559TransactionData.
 */
data class LegacyTransactionData(
    val chainId: String?,
    val from: String?,
    val to: String? = null,
    val value: String? = null,
    val data: String = "0x",
    val nonce: String? = null,
    val gasLimit: String? = null,
    val gasPrice: String? = null,
    val type: String = "0x0",
    var action: String? = null,
    var gasLevel: String? = null) : EVMTransaction()
