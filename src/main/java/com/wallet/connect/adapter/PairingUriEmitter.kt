/*
 * Suspends until the adapter's _qrUriModel accepts the pairing URI given to this emitter.
 */
package com.wallet.connect.adapter

class PairingUriEmitter(
    private val walletConnectAdapter: BaseWalletConnectAdapter,
    private val pairingUri: String,

) {
    suspend operator fun invoke() {
        walletConnectAdapter._qrUriModel.emit(pairingUri)
    }
}
