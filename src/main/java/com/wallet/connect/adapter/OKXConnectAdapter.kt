/*
 * Describes a wallet option that builds its own MobileWCWallet record instead of using a
 * predefined one, with readiness following chain support and app installation.
 */
package com.wallet.connect.adapter

import com.alvalix.common.ConnectManager
import com.alvalix.common.model.WalletReadyState
import com.alvalix.common.utils.AppUtils
import com.zendetor.base.model.MobileWCWallet
import com.zendetor.base.model.MobileWCWalletName

class OKXConnectAdapter : BaseWalletConnectAdapter() {

    override val name = MobileWCWalletName.OKX.name

    override val icon = "https://static.wallet-sdk.example/wallet-icons/OKX.png"

    override val readyState: WalletReadyState
        get() {
            return if (supportChains.contains(ConnectManager.chainType)) {
                // Uses this adapter's own mobileWallet, so the installation check follows the
                // package string given in the record below.
                if (AppUtils.isAppInstalled(ConnectManager.context, mobileWallet.packageName)) {
                    WalletReadyState.Installed
                } else {
                    WalletReadyState.NotDetected
                }
            } else {
                WalletReadyState.Unsupported
            }
        }

    override val url = "https://okx.com"

    /**
     * Built from the OKX name, a package string and a third argument, so each adapter instance
     * holds its own record rather than a shared predefined one.
     */
    override val mobileWallet: MobileWCWallet =
        MobileWCWallet(MobileWCWalletName.OKX.name, "com.okinc.okex.gp", "wc")
}
