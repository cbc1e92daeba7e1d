/*
 * Runs ParticleConnect through a full init with a Solana and a Particle adapter. It then checks
 * how adapters are found by chain type and by address, and that setChain moves ConnectManager,
 * ParticleNetwork and the adapters' ready state together. Each test calls init() itself, which
 * first clears the private sdkInitialized flag so the init is not ignored as a repeat.
 */
package com.zendetor.connect

import android.app.Application
import com.alvalix.common.ConnectManager
import com.alvalix.common.model.WalletReadyState
import com.ixririo.adapter.SolanaConnectAdapter
import com.zendetor.base.Env
import com.zendetor.base.ParticleNetwork
import com.zendetor.base.model.ChainType
import com.zendetor.base.model.DAppMetadata
import com.zendetor.base.model.MobileWCWalletName
import kotlinx.coroutines.runBlocking
import network.particle.chains.ChainInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import particle.auth.adapter.ParticleConnectAdapter

@RunWith(RobolectricTestRunner::class)
class ParticleConnectTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val dApp = DAppMetadata("wc-project", "Test dApp", "https://dapp.example/icon.png", "https://dapp.example", "A dApp")

    private fun init() {
        // ParticleConnect keeps its first init for the whole sandbox; each test has a new application.
        ParticleConnect::class.java.getDeclaredField("sdkInitialized").apply { isAccessible = true }.set(null, false)
        ParticleConnect.init(app, Env.DEV, ChainInfo.Solana, dApp) { listOf(SolanaConnectAdapter(), ParticleConnectAdapter()) }
    }

    /**
     * single() throws unless exactly one SolanaConnectAdapter is registered.
     */
    private fun solanaAdapter() = ParticleConnect.getAdapters().filterIsInstance<SolanaConnectAdapter>().single()

    @Test
    fun initSetsUpTheSdkAndFindsAdaptersAndAccounts() {
        init()
        assertTrue(ParticleNetwork.isSdkInitialized())
        assertSame(app, ConnectManager.context)
        assertEquals(ChainType.Solana, ParticleConnect.chainType)

        val solana = solanaAdapter()
        val account = runBlocking {
            // Importing the wallet gives the Solana adapter the account that the lookups below
            // find.
            solana.importWalletFromMnemonic("abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about")
        }
        val accounts = ParticleConnect.getAccounts(ChainType.Solana).single { it.connectAdapter === solana }.accounts
        assertEquals(listOf(account.publicAddress), accounts.map { it.publicAddress })
        // The address is uppercased, so the lookup is expected to ignore case.
        assertEquals(listOf(solana), ParticleConnect.getAdapterByAddress(account.publicAddress.uppercase()))
        assertTrue(ParticleConnect.isAdapterRegister(MobileWCWalletName.SolanaConnect))
        assertFalse(ParticleConnect.isAdapterRegister(MobileWCWalletName.Phantom))
    }

    @Test
    fun adaptersMustSupportEveryAskedType() {
        init()
        // Solana alone matches both adapters; adding EVM leaves only Particle's, since an adapter
        // must support every type asked for.
        assertEquals(2, ParticleConnect.getAdapters(ChainType.Solana).size)
        assertEquals(
            listOf(MobileWCWalletName.Particle.name),
            ParticleConnect.getAdapters(ChainType.EVM, ChainType.Solana).map { it.name }
        )
    }

    @Test
    fun setChainMovesConnectManagerAndParticleNetworkTogether() {
        init()
        val solana = solanaAdapter()

        ParticleConnect.setChain(ChainInfo.Polygon)
        assertEquals(137L, ParticleConnect.chainId)
        assertEquals(ChainType.EVM, ParticleConnect.chainType)
        assertEquals(ChainInfo.Polygon, ParticleConnect.chainInfo)
        assertEquals(ChainInfo.Polygon, ParticleNetwork.chainInfo)
        // Moving to an EVM chain leaves the Solana adapter Unsupported.
        assertEquals(WalletReadyState.Unsupported, solana.readyState)

        // A renamed copy is still taken as Solana by its type and id, and the adapter is Loadable
        // again.
        ParticleConnect.setChain(ChainInfo.Solana.copy(name = "SOLANA"))
        assertEquals(ChainType.Solana, ParticleConnect.chainType)
        assertEquals(101L, ParticleNetwork.chainInfo.id)
        assertEquals(WalletReadyState.Loadable, solana.readyState)
    }
}
