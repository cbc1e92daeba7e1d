// Stands in for org.p2p.solanaj.model.types.RpcRequest (solanaj fork, not served): a JSON-RPC 2.0 call.
package org.p2p.solanaj.model.types

import java.util.UUID

data class RpcRequest(
    val method: String,
    val params: List<Any>?,
    val jsonrpc: String = "2.0",
    val id: String = UUID.randomUUID().toString()
)
