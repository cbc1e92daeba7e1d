/*
 * Forwards a JSON-RPC error response to the transaction callback as a custom connect error,
 * copying the response's code and message unchanged.
 */
package com.wallet.connect.adapter

import com.alvalix.common.TransactionCallback
import com.alvalix.common.model.ConnectError
import com.walletconnect.sign.client.Sign

class ErrorTransactionNotifier(
    private val callback: TransactionCallback,
    private val errorResult: Sign.Model.JsonRpcResponse.JsonRpcError,
) {
    operator fun invoke() {
        callback.onError(
            error = ConnectError.Custom(
                code = errorResult.code,
                message = errorResult.message
            )
        )
    }
}
