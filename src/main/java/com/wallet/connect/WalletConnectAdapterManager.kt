/*
 * Initializes the Particle WalletConnect library with the application and dApp metadata, then
 * registers ParticleSignDappDelegate as its dApp delegate.
 */
package com.wallet.connect

import android.app.Application
import com.zendetor.base.model.DAppMetadata
import com.zendetor.walletconnect.ParticleWalletConnect
import org.walletconnect.dapp.domain.ParticleSignDappDelegate

object WalletConnectAdapterManager {

    /**
     * Each call repeats both steps, and nothing here prevents a second call.
     */
    fun init(application: Application, dAppData: DAppMetadata) {
        ParticleWalletConnect.init(application, dAppData)
        ParticleWalletConnect.setDappDelegate(ParticleSignDappDelegate)
    }
}
