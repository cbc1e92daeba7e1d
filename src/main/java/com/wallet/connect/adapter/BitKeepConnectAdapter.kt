/*
 * Describes one wallet option for WalletConnect connections: display name, icon, website, the
 * mobile wallet record, and a readiness state built from chain support and app installation.
 */
package com.wallet.connect.adapter

import com.alvalix.common.ConnectManager
import com.alvalix.common.model.WalletReadyState
import com.alvalix.common.utils.AppUtils
import com.zendetor.base.model.MobileWCWallet

class BitKeepConnectAdapter : BaseWalletConnectAdapter() {

    override val name = MobileWCWallet.bitKeep.name

    override val icon = "https://static.wallet-sdk.example/wallet-icons/BitKeep.png"

    /**
     * Recomputed on every read: an unsupported current chain gives Unsupported even when the app
     * is installed, and otherwise the installed package decides between Installed and NotDetected.
     */
    override val readyState: WalletReadyState
        get() {
            return if (supportChains.contains(ConnectManager.chainType)) {
                if (AppUtils.isAppInstalled(ConnectManager.context, MobileWCWallet.bitKeep.packageName)) {
                    WalletReadyState.Installed
                } else {
                    WalletReadyState.NotDetected
                }
            } else {
                WalletReadyState.Unsupported
            }
        }

    override val url = "https://bitkeep.com"

    override val mobileWallet: MobileWCWallet = MobileWCWallet.bitKeep

}
