/*
 * Delivers a successful JSON-RPC response's result string to the sign callback through onSigned,
 * unchanged.
 */
package com.wallet.connect.adapter

import com.alvalix.common.SignCallback
import com.walletconnect.sign.client.Sign

internal fun notifyMessageSigned(callback: SignCallback, successResult: Sign.Model.JsonRpcResponse.JsonRpcResult) {
    callback.onSigned(successResult.result)
}
