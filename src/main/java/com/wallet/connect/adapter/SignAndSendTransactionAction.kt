/*
 * Sends a transaction through quickSendTransaction on ParticleNetwork's AA service. It supplies a
 * MessageSignerAdapter bound to the connected address and the WalletConnect adapter for any
 * signing. A TransactionResultCallback relays the outcome to the transaction callback.
 */
package com.wallet.connect.adapter

import com.alvalix.common.TransactionCallback
import com.zendetor.base.ParticleNetwork
import com.zendetor.base.iaa.FeeMode

class SignAndSendTransactionAction(
    private val transaction: String,
    private val feeMode: FeeMode,
    private val adapter: BaseWalletConnectAdapter,
    private val publicAddress: String,
    private val callback: TransactionCallback,
    )
{
    suspend operator fun invoke() {
        ParticleNetwork.getAAService().quickSendTransaction(
                transactions = transaction,
                feeMode = feeMode,
                messageSigner = MessageSignerAdapter(
                    adapter = adapter,
                    publicAddress = publicAddress
                ),
                sendCallback = TransactionResultCallback(callback = callback)
            )
    }
}
