/*
 * Reports connect and sign successes to AnalyticsService, tagging each with a login type taken
 * from the adapter's kind and with the current chain id from ConnectManager.
 */
package com.alvalix.common

import com.zendetor.base.analytics.AnalyticsAction
import com.zendetor.base.analytics.AnalyticsService
import com.zendetor.base.analytics.value
import com.zendetor.base.model.AnalyticsBody
import com.zendetor.base.model.MobileWCWalletName

enum class LoginType { PARTICLE, LOCAL, PHANTOM, WALLET_CONNECT }

/**
 * The checks run in order, so an adapter implementing both interfaces counts as PARTICLE, and any
 * other adapter not named like MobileWCWalletName.Phantom falls to WALLET_CONNECT.
 */
fun IConnectAdapter.activeLoginType(): LoginType = when {
    this is IParticleConnectAdapter -> LoginType.PARTICLE
    this is ILocalAdapter -> LoginType.LOCAL
    name == MobileWCWalletName.Phantom.name -> LoginType.PHANTOM
    else -> LoginType.WALLET_CONNECT
}

fun IConnectAdapter.activeConnectSuccess(publicAddress: String) = active(publicAddress, AnalyticsAction.CONNECT)

fun IConnectAdapter.activeSignSuccess(publicAddress: String) = active(publicAddress, AnalyticsAction.SIGN)

private fun IConnectAdapter.active(publicAddress: String, action: AnalyticsAction) {
    // Reads ConnectManager.chainId, which throws until ConnectManager.init has set the chain.
    AnalyticsService.active(
        AnalyticsBody(activeLoginType().value(), ConnectManager.chainId, publicAddress, publicAddress, action.value())
    )
}
