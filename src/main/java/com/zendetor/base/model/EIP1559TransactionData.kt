package com.zendetor.base.model

/**
 * Numeric fields are held as text, and data defaults to "0x" when there is no call payload. Only
 * action and gasLevel can be changed after construction.
 */
data class EIP1559TransactionData(
    val chainId:String?,
    val from: String?,
    /**
     * contract address
     */
    val to: String? = null,
    /**
     * transaction value
     */
    val value: String? = null,
    /**
     * contract parameter
     */
    val data: String = "0x",
    /**
     * transaction count
     */
    val nonce: String? = null,
    /**
     * gas total limit
     */
    val gasLimit: String? = null,
    /**
     * transaction type
     * legacy transaction = 0x0,
     * EIP-1559 transaction = 0x2
     */
    val type : String = "0x2",
    /**
     * max priority fee
     * the miner reward per unit of gas
     */
    val maxPriorityFeePerGas: String? = null,
    /**
     * max total fee
     */
    val maxFeePerGas: String? = null,
    var action: String? = null,
    var gasLevel: String? = null) : EVMTransaction()
