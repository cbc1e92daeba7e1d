/*
 * Logs a failed sign-and-send request with Android Log, with fallback text when there is no
 * message.
 */
package com.wallet.connect.adapter

import android.util.Log
import com.walletconnect.sign.client.Sign

internal fun logSignAndSendError(error: Sign.Model.Error) {
    Log.e("WalletConnect", error.throwable.localizedMessage ?: "Error trying to send request")
}
