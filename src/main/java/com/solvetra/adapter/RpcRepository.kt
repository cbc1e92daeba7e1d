/*
 * Sends JSON-RPC calls to one endpoint: the constructor builds a Retrofit client for the URL once,
 * and rpc wraps a method name and parameters in a request and suspends until the response arrives.
 */
package com.solvetra.adapter

import com.alvalix.common.provider.NetworkProvider
import org.p2p.solanaj.model.types.RpcRequest
import org.p2p.solanaj.model.types.RpcResponse
import org.p2p.solanaj.rpc.RpcApi

class RpcRepository(private val url: String) {
    private val rpcApi: RpcApi

    init {
        // initialise Retrofit
        val retrofit = NetworkProvider.createRetrofit(url)
        rpcApi = retrofit.create(RpcApi::class.java)
    }

    /**
     * The result is typed as String, and any exception from the call reaches the caller.
     */
    suspend fun rpc(method: String, params: List<Any>): RpcResponse<String> {
        val request = RpcRequest(method = method, params = params)
        return rpcApi.rpc(request)
    }
}
