/*
 * Holds Ethereum transaction fields as strings; only from and data are required, and chainId is a
 * mutable untyped value.
 */
package com.zendetor.network.service.model.jsonrpc

data class WCEthereumTransaction(
    val from: String,
    val to: String?,
    val nonce: String?,
    val gasPrice: String?,
    val maxFeePerGas: String?,
    val maxPriorityFeePerGas: String?,
    val gas: String?,
    val gasLimit: String?,
    val value: String?,
    val data: String,
    var chainId: Any?,
    val type: String?
)
