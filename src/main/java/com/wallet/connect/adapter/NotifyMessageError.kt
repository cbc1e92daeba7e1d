/*
 * Passes a JSON-RPC error response to the sign callback as ConnectError.Custom, keeping its code
 * and message.
 */
package com.wallet.connect.adapter

import com.alvalix.common.SignCallback
import com.alvalix.common.model.ConnectError
import com.walletconnect.sign.client.Sign

internal fun notifyMessageError(callback: SignCallback, errorResult: Sign.Model.JsonRpcResponse.JsonRpcError) {
    callback.onError(ConnectError.Custom(errorResult.code, errorResult.message))
}
