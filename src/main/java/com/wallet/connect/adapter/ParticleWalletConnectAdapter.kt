/*
 * Describes a wallet option with readiness from chain support and app installation, and overrides
 * createTxData to turn either kind of ITransactionData into a Session.TxData. Both transaction
 * kinds share one positional layout, so the rest of the request path sees the same TxData fields
 * regardless of the fee model.
 */
package com.wallet.connect.adapter

import com.alvalix.common.ConnectManager
import com.alvalix.common.model.WalletReadyState
import com.alvalix.common.utils.AppUtils
import com.zendetor.base.model.EIP1559TransactionData
import com.zendetor.base.model.LegacyTransactionData
import com.zendetor.base.model.MobileWCWallet
import org.p2p.solanaj.core.ITransactionData
import org.walletconnect.Session

class ParticleWalletConnectAdapter : BaseWalletConnectAdapter() {

    override val name = MobileWCWallet.particleWalletConnect.name

    override val icon = "https://connect.wallet-sdk.example/icons/512.png"

    /**
     * Re-evaluated on each access: an unsupported chain wins over installation, and otherwise the
     * package check picks Installed or NotDetected.
     */
    override val readyState: WalletReadyState
        get() {
            return if (supportChains.contains(ConnectManager.chainType)) {
                if (AppUtils.isAppInstalled(ConnectManager.context, MobileWCWallet.particleWalletConnect.packageName)) {
                    WalletReadyState.Installed
                } else {
                    WalletReadyState.NotDetected
                }
            } else {
                WalletReadyState.Unsupported
            }
        }

    override val url = "https://wallet-sdk.example"

    override val mobileWallet: MobileWCWallet = MobileWCWallet.particleWalletConnect

    /**
     * Only the fourth argument depends on the transaction kind. For example, a 1559 transaction
     * with maxFeePerGas 30 gwei passes 30 gwei in that slot, where a legacy one would pass its
     * gasPrice.
     */
    override fun createTxData(transaction: ITransactionData): Session.TxData {
        // EIP-1559 transactions pass maxFeePerGas in the gas price slot
        return if (transaction is EIP1559TransactionData) {
            // The fifth and eighth to tenth arguments are null here, as in the other branch.
            Session.TxData(
                transaction.from,
                transaction.to,
                transaction.nonce,
                transaction.maxFeePerGas, null,
                transaction.value,
                transaction.data, null, null, null,
                transaction.chainId, transaction.gasLimit
            )
        } else {
            // The cast throws ClassCastException for any ITransactionData that is neither
            // EIP1559TransactionData nor LegacyTransactionData.
            val trans = transaction as LegacyTransactionData
            Session.TxData(
                trans.from,
                trans.to,
                trans.nonce,
                trans.gasPrice,
                null,
                trans.value,
                trans.data,
                null, null, null, trans.chainId, trans.gasLimit
            )
        }
    }
}
