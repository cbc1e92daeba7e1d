/*
 * Sends JSON-RPC calls to the node at url, wrapping each method name and optional params into one
 * RpcRequest.
 */
package com.alvalix.common.repo

import com.alvalix.common.provider.NetworkProvider
import org.p2p.solanaj.model.types.RpcRequest
import org.p2p.solanaj.model.types.RpcResponse
import org.p2p.solanaj.rpc.RpcApi

class RpcRepository(private val url: String) {
    /**
     * Created once when the repository is constructed and reused by every rpc call.
     */
    private val rpcApi: RpcApi = NetworkProvider.createRetrofit(url).create(RpcApi::class.java)
    suspend fun rpc(method: String, params: List<Any>?): RpcResponse<String> =
        rpcApi.rpc(RpcRequest(method, params))
}
