// Stands in for org.p2p.solanaj.model.types.RpcSendTransactionConfig (solanaj fork, not served):
// sendTransaction's options; the adapters send Base64 wire bytes.
package org.p2p.solanaj.model.types

data class RpcSendTransactionConfig(
    val encoding: String = "base64",
    val preflightCommitment: String = "confirmed"
)
