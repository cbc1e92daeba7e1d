/*
 * Logs a failed message-sign request through Timber under tag WalletConnect, with fallback text.
 */
package com.wallet.connect.adapter

import com.walletconnect.sign.client.Sign

import timber.log.Timber

internal fun logSignMessageError(error: Sign.Model.Error) {
    Timber.tag("WalletConnect").e(error.throwable.localizedMessage ?: "Error trying to send request")
}
