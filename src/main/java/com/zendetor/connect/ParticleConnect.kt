/*
 * Acts as a process-wide entry point that initializes ParticleNetwork and ConnectManager with a
 * starting chain, then exposes the connect adapters and their accounts. Adapters come from a
 * factory passed to init and are built once, on first read, through a lazy delegate, so init must
 * run before any adapter or account query. setChain updates both ConnectManager and
 * ParticleNetwork, and the chain getters read back from ConnectManager. A flag makes init
 * one-shot.
 */
package com.zendetor.connect

import android.app.Application
import android.content.Context
import com.blankj.utilcode.util.LogUtils
import com.alvalix.common.ConnectManager
import com.alvalix.common.IConnectAdapter
import com.alvalix.common.activeLoginType
import com.alvalix.common.model.Chain
import com.zendetor.base.Env
import com.zendetor.base.ParticleNetwork
import com.zendetor.base.analytics.AnalyticsAction
import com.zendetor.base.analytics.AnalyticsService
import com.zendetor.base.analytics.value
import com.zendetor.base.model.AnalyticsBody
import com.zendetor.base.model.ChainType
import com.zendetor.base.model.DAppMetadata
import com.zendetor.base.model.MobileWCWalletName
import com.zendetor.base.utils.ClassUtil
import com.zendetor.connect.model.AdapterAccount
import com.wallet.connect.WalletConnectAdapterManager
import network.particle.chains.ChainInfo

object ParticleConnect {

    private var sdkInitialized: Boolean = false

    /**
     * Built once on first read; if lazyCreateAdapters throws, the lazy delegate retries on the
     * next read, so a failure is not cached.
     */
    private val adaptersDelegate: List<IConnectAdapter> by lazy { lazyCreateAdapters() }

    private var createAdapters: (() -> List<IConnectAdapter>)? = null

    internal fun lazyCreateAdapters(): MutableList<IConnectAdapter> {
        val adapters = mutableListOf<IConnectAdapter>()

        val created = createAdapters?.invoke()
        // Throws when init has not stored a factory yet, when it was given none, or when the
        // factory returns an empty list.
        if (created.isNullOrEmpty()) {
            throw RuntimeException("adapters can not be empty")
        }
        adapters.addAll(created)

        return adapters
    }

    /**
     * call after [init]
     */
    @JvmStatic
    fun getAccounts(
        vararg chainTypes: ChainType
    ): List<AdapterAccount> {
        return getAdapters(*chainTypes).map {
            AdapterAccount(
                it,
                it.getAccounts(),
            )
        }
    }

    @JvmStatic
    fun getAdapterByAddress(publicAddress: String): List<IConnectAdapter> {
        // Matches addresses case-insensitively, so lowercase and mixed-case forms of one address
        // both match; several adapters or none may be returned.
        return getAdapters().filter { adapter ->
            adapter.getAccounts().any { account ->
                account.publicAddress.equals(
                    publicAddress,
                    ignoreCase = true
                )
            }
        }
    }

    /**
     * call after `init`
     */
    @JvmStatic
    fun getAdapters(
        vararg chainTypes: ChainType
    ): List<IConnectAdapter> {
        // With no arguments this returns a copy of every adapter; otherwise an adapter must
        // support all given types, so getAdapters(EVM, Solana) keeps only adapters listing both.
        return if (chainTypes.isEmpty()) {
            adapters.toMutableList()
        } else {
            adapters.filter {
                it.supportChains.containsAll(chainTypes.toList())
            }
        }
    }

    private val adapters: List<IConnectAdapter>
        get() {
            return adaptersDelegate
        }

    private fun getChainTypeByName(name: String): ChainType {
        // The name "Solana" in any letter case maps to Solana; any other name, such as "ethereum",
        // maps to EVM.
        return if (name.equals("solana", true)) {
            ChainType.Solana
        } else {
            ChainType.EVM
        }
    }

    @JvmStatic
    fun init(
        application: Application,
        env: Env,
        chain: ChainInfo,
        dAppData: DAppMetadata?,
        createAdapters: (() -> List<IConnectAdapter>)? = null
    ) {

        // Later calls are ignored even with a different chain or factory; use setChain to switch
        // chains.
        if (sdkInitialized) return

        ParticleNetwork.init(application, env, chain)

        ConnectManager.init(
            application,
            chain,
            Chain(chain.id, getChainTypeByName(chain.name)),
            dAppData,
            env == Env.DEV
        )

        // Must be stored before logInit, which reads the adapters and so triggers their lazy
        // creation.
        this.createAdapters = createAdapters

        logInit(chain)

        if (dAppData != null) {
            // WalletConnect setup runs only with dApp metadata and when the class is on the
            // classpath; its exceptions are logged and do not stop init.
            try {
                if (ClassUtil.isClassExists("com.wallet.connect.WalletConnectAdapterManager")) {
                    WalletConnectAdapterManager.init(application, dAppData)
                }
            } catch (e: Exception) {
                LogUtils.e("ParticleConnect", "init WalletConnect error" + e.message)
            }
        }
        // Set last, so an exception thrown by the earlier setup leaves the flag false and init can
        // be called again.
        sdkInitialized = true
    }

    /**
     * Follows the same sequence as the other overload but passes no dApp metadata, so
     * WalletConnect is never set up here.
     */
    @JvmStatic
    fun init(
        application: Context,
        env: Env,
        chain: ChainInfo,
        createAdapters: (() -> List<IConnectAdapter>)? = null
    ) {

        if (sdkInitialized) return

        ParticleNetwork.init(application, env, chain)

        ConnectManager.init(
            application,
            chain,
            Chain(chain.id, getChainTypeByName(chain.name)),
            null,
            env == Env.DEV
        )

        this.createAdapters = createAdapters

        logInit(chain)
        sdkInitialized = true
    }

    @JvmStatic
    fun isAdapterRegister(
        walletName: MobileWCWalletName
    ): Boolean {
        // Compares by name only, so distinct adapter instances with equal names count as
        // registered.
        return adapters.any { it.name == walletName.name }
    }

    @JvmStatic
    fun isAdapterRegister(
        adapter: IConnectAdapter
    ): Boolean {
        return adapters.any { it.name == adapter.name }
    }

    /**
     * Reports an OPEN analytics event for the first adapter that has an account on the chain's type.
     */
    private fun logInit(chain: ChainInfo) {
        try {
            val accountList = getAccounts(
                if (chain.isEvmChain) {
                    ChainType.EVM
                } else {
                    ChainType.Solana
                }
            ).filter { it.accounts.isNotEmpty() }
            if (accountList.isNotEmpty()) {
                // Index 0 cannot be out of range because the filter above dropped adapters with no
                // accounts; the same address fills both address fields of the body.
                val address: String = accountList[0].accounts[0].publicAddress
                val connectAdapter: IConnectAdapter = accountList[0].connectAdapter
                AnalyticsService.active(
                    AnalyticsBody(
                        connectAdapter.activeLoginType().value(),
                        chain.id,
                        address,
                        address,
                        AnalyticsAction.OPEN.value(),
                    )
                )
            }
        } catch (e: Exception) {
            // Any failure, including the empty-adapter exception, is only printed, so analytics
            // never aborts init.
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun setChain(
        chain: ChainInfo
    ) {
        // Keeps ConnectManager's chain pair, its full chain info and ParticleNetwork.chainInfo in
        // step, so chainId, chainType and chainInfo below reflect the new chain.
        ConnectManager.setChain(
            Chain(chain.id, getChainTypeByName(chain.name))
        )
        ConnectManager.setChainInfo(
            chain
        )
        ParticleNetwork.chainInfo = chain
    }

    val chainId: Long
        get() {
            return ConnectManager.chainId
        }

    val chainType: ChainType
        get() {
            return ConnectManager.chainType
        }

    val chainInfo: ChainInfo
        get() {
            return ConnectManager.getChainInfo()
        }

    /**
     * Sets the chains supported for WalletConnect v2.
     */
    @JvmStatic
    fun setWalletConnectV2SupportChainInfos(chains: List<ChainInfo>) {
        ConnectManager.setWalletConnectV2SupportChainInfos(chains)
    }
}
