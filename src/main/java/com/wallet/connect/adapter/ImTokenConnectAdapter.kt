/*
 * Defines a wallet option whose readiness depends on the current chain and on whether its app is
 * installed, with other behaviour inherited from BaseWalletConnectAdapter.
 */
package com.wallet.connect.adapter

import com.alvalix.common.ConnectManager
import com.alvalix.common.model.WalletReadyState
import com.alvalix.common.utils.AppUtils
import com.zendetor.base.model.MobileWCWallet
import com.zendetor.base.model.MobileWCWalletName

class ImTokenConnectAdapter : BaseWalletConnectAdapter() {

    /**
     * The display name comes from MobileWCWalletName, while the package check and mobileWallet
     * both use MobileWCWallet.imToken.
     */
    override val name = MobileWCWalletName.ImToken.name

    override val icon = "https://static.wallet-sdk.example/wallet-icons/ImToken.png"

    /**
     * Chain support is checked before installation, so an unsupported chain returns Unsupported
     * without querying the package.
     */
    override val readyState: WalletReadyState
        get() {
            return if (supportChains.contains(ConnectManager.chainType)) {
                if (AppUtils.isAppInstalled(ConnectManager.context, MobileWCWallet.imToken.packageName)) {
                    WalletReadyState.Installed
                } else {
                    WalletReadyState.NotDetected
                }
            } else {
                WalletReadyState.Unsupported
            }
        }

    override val url = "https://token.im"

    override val mobileWallet: MobileWCWallet = MobileWCWallet.imToken
}
