/*
 * Reports a successful JSON-RPC response to the transaction callback, passing its result string as
 * the transaction hash.
 */
package com.wallet.connect.adapter

import com.alvalix.common.TransactionCallback
import com.walletconnect.sign.client.Sign

class SuccessTransactionNotifier(
    private val callback: TransactionCallback,
    private val successResult: Sign.Model.JsonRpcResponse.JsonRpcResult
) {
    operator fun invoke() {
        callback.onTransaction(hash = successResult.result)
    }
}
