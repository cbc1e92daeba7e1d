/*
 * Holds the process-wide connection state: the application context, dApp metadata, the current
 * chain and its ChainInfo, and the redirect handler. init must run first, because chainId,
 * chainType, getChainInfo and context read lateinit fields and throw before it.
 */
package com.alvalix.common

import android.content.Context
import android.net.Uri
import com.alvalix.common.model.Chain
import com.alvalix.common.utils.PrefUtils
import com.zendetor.base.model.ChainType
import com.zendetor.base.model.DAppMetadata
import network.particle.chains.ChainInfo

object ConnectManager {
    lateinit var context: Context
        private set
    var dAppData: DAppMetadata? = null
        private set
    private lateinit var chain: Chain
    private lateinit var currentChainInfo: ChainInfo
    private var wcV2SupportChainInfos = listOf<ChainInfo>()

    /** Set by whoever opens an outside app; RedirectActivity hands it the returning URI once. */
    var redirectCallback: ((Uri?) -> Unit)? = null

    val chainId: Long
        get() = chain.id

    val chainType: ChainType
        get() = chain.chainType

    fun init(context: Context, chainInfo: ChainInfo, chain: Chain, dAppData: DAppMetadata?, isDebug: Boolean) {
        // Keeps the application context so the stored reference does not pin an Activity; the same
        // context is then given to PrefUtils.
        this.context = context.applicationContext ?: context
        this.currentChainInfo = chainInfo
        this.chain = chain
        this.dAppData = dAppData
        PrefUtils.init(this.context)
    }

    /**
     * Changes only chain, and so chainId; getChainInfo keeps its old value until setChainInfo is
     * called.
     */
    fun setChain(chain: Chain) {
        this.chain = chain
    }

    fun getChainInfo(): ChainInfo = currentChainInfo

    fun setChainInfo(chainInfo: ChainInfo) {
        currentChainInfo = chainInfo
    }

    fun getWalletConnectV2SupportChainInfos(): List<ChainInfo> = wcV2SupportChainInfos

    fun setWalletConnectV2SupportChainInfos(chains: List<ChainInfo>) {
        wcV2SupportChainInfos = chains
    }
}
