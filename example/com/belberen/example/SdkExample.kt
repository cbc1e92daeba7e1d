/*
 * Runs the SDK end to end on a JVM. It starts the local services, initialises ParticleConnect with
 * three adapters, then takes the Solana adapter through connect, sign and verify and prints each
 * answer. Every adapter call is asynchronous, so await wraps it in a ConnectCallbackBox and pumps
 * the main looper until the box holds a result. The order of steps matters: the account from
 * connect supplies the address that signMessage, verify and getAccounts use. The chain switch
 * comes last, so the final print shows the Solana adapter's ready state under the EVM chain.
 */
package com.belberen.example

import android.os.Looper
import com.alvalix.common.ConnectCallback
import com.alvalix.common.ConnectConfig
import com.alvalix.common.SignCallback
import com.alvalix.common.model.Account
import com.alvalix.common.model.ConnectError
import com.ixririo.adapter.SolanaConnectAdapter
import com.standin.solana.SolanaNode
import com.standin.tls.TlsStandIn
import com.vellenor.adapter.PhantomConnectAdapter
import com.zendetor.base.Env
import com.zendetor.base.ParticleNetwork
import com.zendetor.base.model.ChainType
import com.zendetor.connect.ParticleConnect
import network.particle.chains.ChainInfo
import org.bitcoinj.core.Base58
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import particle.auth.adapter.ParticleConnectAdapter

/**
 * The SDK's short example, run under Robolectric (the Android host here):
 * `mvn -B -q test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false`.
 * It sets the SDK up as an app would and prints what the SDK returns.
 */
@RunWith(RobolectricTestRunner::class)
class SdkExample {
    /** Waits on the main looper for the one answer an adapter gives. */
    private fun await(start: (ConnectCallbackBox) -> Unit): Any? {
        // start receives the box as its callback, so the adapter call is already running before
        // polling begins; the deadline is 20 000 ms from now.
        val box = ConnectCallbackBox().also(start)
        val end = System.currentTimeMillis() + 20_000
        while (box.result == null && System.currentTimeMillis() < end) {
            // idle() runs whatever has been posted to the main looper, where callbacks may be
            // delivered, and the 5 ms sleep lets work on other threads progress between passes; on
            // timeout the loop ends with result still null.
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5)
        }
        return box.result
    }

    /**
     * One box type serves both the connect wait and the sign wait; any answer, success or error,
     * ends the wait because await only checks for non-null.
     */
    class ConnectCallbackBox : ConnectCallback, SignCallback {
        var result: Any? = null
        override fun onConnected(account: Account) { result = account }
        override fun onSigned(signature: String) { result = signature }
        override fun onError(error: ConnectError) { result = error }
    }

    @Test
    fun run() {
        TlsStandIn.start() // the SDK's analytics and sign-in hosts answer from this machine
        val rpcUrl = SolanaNode().start()
        ParticleConnect.init(RuntimeEnvironment.getApplication(), Env.DEV, ChainInfo.solana, null) {
            listOf(SolanaConnectAdapter(rpcUrl), PhantomConnectAdapter(), ParticleConnectAdapter())
        }
        println("chain: ${ParticleNetwork.chainInfo.name} (${ParticleNetwork.chainInfo.id})")
        println("adapters: " + ParticleConnect.getAdapters().joinToString { "${it.name} ${it.readyState}" })

        // single() throws unless exactly one SolanaConnectAdapter is registered for Solana.
        val wallet = ParticleConnect.getAdapters(ChainType.Solana).filterIsInstance<SolanaConnectAdapter>().single()
        // If the adapter answers with a ConnectError, or nothing arrives in time, the cast throws
        // and the test fails at this step.
        val account = await { wallet.connect<ConnectConfig>(null, it) } as Account
        println("new local wallet: ${account.publicAddress}")
        // The Solana adapters take the message Base58-encoded and verify it against the original text.
        val message = "Hello from the example"
        val signature = await { wallet.signMessage(account.publicAddress, Base58.encode(message.toByteArray()), it) } as String
        println("signature: $signature")
        println("verified: ${wallet.verify(account.publicAddress, signature, message)}")
        println("accounts: " + ParticleConnect.getAccounts(ChainType.Solana).flatMap { it.accounts }.map { it.publicAddress })

        ParticleConnect.setChain(ChainInfo.ethereum)
        println("switched to ${ParticleNetwork.chainInfo.name}: Solana wallet ready state ${wallet.readyState}")
    }
}
