// Stands in for org.p2p.solanaj.rpc.RpcApi (solanaj fork, not served): JSON-RPC over Retrofit, posted to the base URL.
package org.p2p.solanaj.rpc

import org.p2p.solanaj.model.types.RpcRequest
import org.p2p.solanaj.model.types.RpcResponse
import retrofit2.http.Body
import retrofit2.http.POST

interface RpcApi {
    @POST(".")
    suspend fun rpc(@Body request: RpcRequest): RpcResponse<String>

    @POST(".")
    suspend fun sendTransaction(@Body request: RpcRequest): RpcResponse<String>
}
