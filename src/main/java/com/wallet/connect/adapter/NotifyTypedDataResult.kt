/*
 * Routes a wallet event to the sign callback only when it is a SessionRequestResponse, cancelling
 * the shared job before reporting either outcome.
 */
package com.wallet.connect.adapter

import com.alvalix.common.SignCallback
import com.alvalix.common.model.ConnectError
import com.walletconnect.sign.client.Sign

internal fun notifyTypedDataResult(walletEvent: Sign.Model, callback: SignCallback) {
    (walletEvent as? Sign.Model.SessionRequestResponse)?.let {
        // Any other response type, or any other Sign.Model event, is ignored, so job keeps running
        // and no callback fires.
        when (it.result) {
            is Sign.Model.JsonRpcResponse.JsonRpcResult -> {
                job?.cancel()
                callback.onSigned((it.result as Sign.Model.JsonRpcResponse.JsonRpcResult).result)
            }

            is Sign.Model.JsonRpcResponse.JsonRpcError -> {
                job?.cancel()
                (it.result as Sign.Model.JsonRpcResponse.JsonRpcError).apply {
                    callback.onError(ConnectError.Custom(code, message))
                }
            }

            else -> {}
        }
    }
}
