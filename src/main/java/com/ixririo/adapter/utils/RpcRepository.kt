/*
 * Sends Solana JSON-RPC requests through a Retrofit RpcApi built once for the given URL. rpc
 * passes any method and params, and sendTransaction wraps a base64 transaction.
 */
package com.ixririo.adapter.utils

import com.alvalix.common.provider.NetworkProvider
import org.p2p.solanaj.model.types.RpcRequest
import org.p2p.solanaj.model.types.RpcResponse
import org.p2p.solanaj.model.types.RpcSendTransactionConfig
import org.p2p.solanaj.rpc.RpcApi

class RpcRepository(private val url: String) {

    private val rpcApi = NetworkProvider
        .createRetrofit(url)
        .create(RpcApi::class.java)

    suspend fun rpc(method: String, params: List<Any>?): RpcResponse<String> {
        return rpcApi.rpc(RpcRequest(method, params))
    }

    suspend fun sendTransaction(bs64Tx: String): RpcResponse<String> {
        val config = RpcSendTransactionConfig()
        // The params hold the transaction first and then a default send config.
        return rpcApi.sendTransaction(RpcRequest("sendTransaction", listOf(bs64Tx, config)))
    }

}
