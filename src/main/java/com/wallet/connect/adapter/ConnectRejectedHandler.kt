/*
 * Reports a rejected connection to the callback as a rejected connect error carrying no detail
 * from the wallet.
 */
package com.wallet.connect.adapter

import com.alvalix.common.ConnectCallback
import com.alvalix.common.model.ConnectError

class ConnectRejectedHandler(private val callback: ConnectCallback) {
    operator fun invoke() {
        callback.onError(
            error = ConnectError.Rejected()
        )
    }
}
