/*
 * Logs a sign-client error under the WalletConnect tag, falling back to a generic message when the
 * throwable has none.
 */
package com.wallet.connect.adapter

import android.util.Log

import com.walletconnect.sign.client.Sign

class RequestMethodErrorLogger(private val error: Sign.Model.Error) {
    operator fun invoke() {
        Log.e(
            "WalletConnect",
            error.throwable.localizedMessage ?: "Error trying to send request"
        )
    }
}
