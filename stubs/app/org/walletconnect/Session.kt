// Stands in for WalletConnect v1's org.walletconnect.Session: only TxData, in the positional form
// the adapters build it (all quantities as hex text, null when absent).
package org.walletconnect

interface Session {
    data class TxData(
        val from: String?,
        val to: String?,
        val nonce: String?,
        val gasPrice: String?,
        val gasLimit: String?,
        val value: String?,
        val data: String?,
        val type: String?,
        val maxFeePerGas: String?,
        val maxPriorityFeePerGas: String?,
        val chainId: String?,
        val gas: String?,
    )
}
