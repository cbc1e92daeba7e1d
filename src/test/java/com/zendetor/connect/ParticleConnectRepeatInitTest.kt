/*
 * Checks that only the first ParticleConnect.init counts. The second call asks for PRODUCTION,
 * Ethereum and a Solana adapter, yet env, both chains and ConnectManager's chain type keep the
 * first call's values. getAdapters still throws because the first adapter list was empty.
 */
package com.zendetor.connect

import com.alvalix.common.ConnectManager
import com.ixririo.adapter.SolanaConnectAdapter
import com.zendetor.base.Env
import com.zendetor.base.ParticleNetwork
import com.zendetor.base.model.ChainType
import network.particle.chains.ChainInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Its own class: ParticleConnect keeps its first init for the whole JVM. */
@RunWith(RobolectricTestRunner::class)
class ParticleConnectRepeatInitTest {
    @Test
    fun aSecondInitIsIgnoredSoTheFirstEmptyAdapterListStaysRefused() {
        val app = RuntimeEnvironment.getApplication()
        ParticleConnect.init(app, Env.DEV, ChainInfo.Solana) { emptyList() }
        // The extra null sits where ParticleConnectTest passes its DAppMetadata.
        ParticleConnect.init(app, Env.PRODUCTION, ChainInfo.Ethereum, null) { listOf(SolanaConnectAdapter()) }

        assertEquals(Env.DEV, ParticleNetwork.env)
        assertEquals(ChainInfo.Solana, ParticleNetwork.chainInfo)
        assertEquals(ChainInfo.Solana, ParticleConnect.chainInfo)
        assertEquals(ChainType.Solana, ConnectManager.chainType)
        assertThrows(RuntimeException::class.java) { ParticleConnect.getAdapters() }
    }
}
