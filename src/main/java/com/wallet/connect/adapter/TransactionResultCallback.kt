/*
 * Bridges a web-service callback back to a transaction callback. A failure becomes a custom
 * connect error carrying the same code and message, and a successful output's signature field is
 * reported as the transaction hash.
 */
package com.wallet.connect.adapter

import com.alvalix.common.TransactionCallback
import com.alvalix.common.model.ConnectError
import com.zendetor.base.data.ErrorInfo
import com.zendetor.base.data.SignOutput
import com.zendetor.base.data.WebServiceCallback

class TransactionResultCallback(
    private val callback: TransactionCallback,
) : WebServiceCallback<SignOutput> {
    override fun failure(errMsg: ErrorInfo) {
        callback.onError(
            error = ConnectError.Custom(
                code = errMsg.code,
                message = errMsg.message
            )
        )
    }

    override fun success(output: SignOutput) {
        callback.onTransaction(
            hash = output.signature
        )

    }
}
