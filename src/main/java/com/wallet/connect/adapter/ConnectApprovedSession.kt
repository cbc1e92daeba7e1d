/*
 * Handles an approved WalletConnect session: it casts the event to an approved session, which
 * throws if the event is another model type. It takes the address from the first account and
 * builds app metadata with a fallback icon. It then stores a session state keyed by the topic and
 * reports the address to the callback.
 */
package com.wallet.connect.adapter

import com.alvalix.common.ConnectCallback
import com.alvalix.common.model.Account
import com.walletconnect.android.Core
import com.walletconnect.sign.client.Sign

import org.walletconnect.impls.WCSessionStore

class ConnectApprovedSession(
    private val walletEvent: Sign.Model,
    private val walletConnectAdapter: BaseWalletConnectAdapter,
    private val callback: ConnectCallback,
) {
    operator fun invoke() {
        val session =
            walletEvent as Sign.Model.ApprovedSession
        // Accounts are formatted as "namespace:chainId:address"
        val publicAddress =
            session.accounts.first()
                .split(":").last()
        val metadata = session.metaData?.let {
            // When the peer sends no icons, the adapter's own icon is used instead.
            val iconUrl = if (it.icons.isNullOrEmpty()) listOf(walletConnectAdapter.icon) else it.icons
            Core.Model.AppMetaData(
                name = it.name,
                description = it.description,
                url = it.url,
                icons = iconUrl,
                redirect = it.url
            )
        }
        walletConnectAdapter.storage.store(
            id = session.topic,
            WCSessionStore.State(
                sessionTopic = session.topic,
                accounts = listOf(session.accounts[0].split(":")[1].toLong()),
                addresses = session.accounts
                    .map { it.split(":").last() },
                metaData = metadata,
                namespaces = session.namespaces,
                updateIn = System.currentTimeMillis()
            )
        )
        callback.onConnected(Account(publicAddress))
        job?.cancel()
    }
}
