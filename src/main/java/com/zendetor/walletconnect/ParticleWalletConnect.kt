/*
 * Wraps the WalletConnect v2 core and sign clients for the dApp side of a session. init must run
 * before the other calls, and setDappDelegate registers the object, such as
 * ParticleSignDappDelegate, that receives approvals, rejections and responses. connect creates a
 * pairing and proposes a session; request and disconnect then act on that session's topic. Apart
 * from the pairing URI, outcomes never come back as return values: they arrive at the delegate or
 * at the onError lambdas.
 */
package com.zendetor.walletconnect

import android.app.Application
import android.util.Log
import com.alvalix.common.ConnectManager
import com.walletconnect.android.Core
import com.walletconnect.android.CoreClient
import com.walletconnect.sign.client.Sign
import com.walletconnect.sign.client.SignClient
import com.zendetor.base.model.DAppMetadata
import com.zendetor.base.model.EVMRpcMethod

object ParticleWalletConnect {

    fun init(application: Application, dAppData: DAppMetadata) {
        // The metadata identifies the dApp to wallets. Its single icon is wrapped in a list, and
        // init errors are only logged.
        CoreClient.initialize(
            Core.Model.AppMetaData(
                dAppData.name, dAppData.description, dAppData.url, listOf(dAppData.icon), dAppData.redirect, dAppData.verifyUrl
            ),
            application
        ) { Log.e("WalletConnect", it.throwable.message ?: "CoreClient init error") }
    }

    fun setDappDelegate(delegate: SignClient.DappDelegate) {
        SignClient.setDappDelegate(delegate)
    }

    /**
     * Proposes an EVM session on the chains set with setWalletConnectV2SupportChainInfos, else on
     * the current chain, and returns the pairing URI for the wallet (null if none could be made).
     */
    fun connect(onError: (Sign.Model.Error) -> Unit): String? {
        // A failed pairing is wrapped as a Sign error for onError, and connect returns null.
        val pairing = CoreClient.Pairing.create { onError(Sign.Model.Error(it.throwable)) } ?: return null
        // An empty list from setWalletConnectV2SupportChainInfos falls back to the single current
        // chain.
        val chains = ConnectManager.getWalletConnectV2SupportChainInfos().ifEmpty { listOf(ConnectManager.getChainInfo()) }
        // Chains become CAIP-2 ids, so chain id 137 gives "eip155:137". Every EVMRpcMethod value
        // is offered, along with the chainChanged and accountsChanged events.
        val namespaces = mapOf(
            "eip155" to Sign.Model.Namespace.Proposal(
                chains.map { "eip155:${it.id}" },
                EVMRpcMethod.values().map { it.value },
                listOf("chainChanged", "accountsChanged")
            )
        )
        // The success lambda is empty because the wallet's answer comes through the delegate. The
        // URI is returned as soon as the proposal is sent.
        SignClient.connect(Sign.Params.Connect(namespaces, pairing), {}, onError)
        return pairing.uri
    }

    /** params: the JSON array of the request's params. */
    fun request(sessionTopic: String, method: String, params: String, chainId: Long, onError: (Sign.Model.Error) -> Unit) {
        // The chain is named in CAIP-2 form, e.g. chainId 1 gives "eip155:1". The response arrives
        // at the delegate's onSessionRequestResponse.
        SignClient.request(Sign.Params.Request(sessionTopic, method, params, "eip155:$chainId"), {}, onError)
    }

    fun disconnect(sessionTopic: String) {
        // Failures are only logged.
        SignClient.disconnect(Sign.Params.Disconnect(sessionTopic)) { Log.e("WalletConnect", it.throwable.message ?: "") }
    }
}
