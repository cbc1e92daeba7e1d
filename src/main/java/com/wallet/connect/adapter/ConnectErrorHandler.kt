/*
 * Turns a sign-client error into a custom connect error and passes it to the callback. The error
 * always has code 10000 and the throwable's message, or an empty message when it has none.
 */
package com.wallet.connect.adapter

import com.alvalix.common.ConnectCallback
import com.alvalix.common.model.ConnectError
import com.walletconnect.sign.client.Sign

class ConnectErrorHandler(private val callback: ConnectCallback) : (Sign.Model.Error) -> Unit {
    override operator fun invoke(error: Sign.Model.Error) {
        callback.onError(
            error = ConnectError.Custom(
                code = 10000,
                message = error.throwable.message ?: ""
            )
        )
    }
}
