/*
 * Shared set-up for the web sign-in tests. start must run before any page call: it re-inits
 * ParticleNetwork and ConnectManager on one chain and drops a leftover callback. It then returns
 * the service the test browses. The other helpers read what the page answered.
 */
package com.zendetor.network

import com.alvalix.common.ConnectManager
import com.alvalix.common.model.Chain
import com.standin.auth.SignInService
import com.standin.tls.TlsStandIn
import com.zendetor.base.Env
import com.zendetor.base.ParticleNetwork
import com.zendetor.base.data.ErrorInfo
import com.zendetor.base.data.WebServiceCallback
import com.zendetor.base.model.ChainType
import network.particle.chains.ChainInfo
import org.robolectric.RuntimeEnvironment
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric

/** Set-up of the web sign-in tests: the SDK on chainInfo for this test's application, a fresh service. */
object WebSignIn {
    const val TYPED = """{"types":{"EIP712Domain":[{"name":"name","type":"string"},{"name":"chainId","type":"uint256"}],""" +
        """"Mail":[{"name":"contents","type":"string"}]},"primaryType":"Mail","domain":{"name":"Test","chainId":1},"message":{"contents":"Hello"}}"""

    fun start(chainInfo: ChainInfo): SignInService {
        TlsStandIn.start()
        val app = RuntimeEnvironment.getApplication()
        // ParticleNetwork keeps its first init for the whole sandbox; each test has a new application.
        ParticleNetwork::class.java.getDeclaredField("sdkInitialized").apply { isAccessible = true }.set(null, false)
        ParticleNetwork.init(app, Env.DEV, chainInfo)
        ParticleNetwork.chainInfo = chainInfo
        // Any chain that is not EVM gets ChainType.Solana here.
        ConnectManager.init(app, chainInfo, Chain(chainInfo.id, if (chainInfo.isEvmChain) ChainType.EVM else ChainType.Solana), null, true)
        // A callback left pending by an earlier test would otherwise be answered by this test's
        // page.
        AuthWebHelper.pendingCallback = null
        return SignInService()
    }

    /** Address whose key made the 65-byte signature over hash. */
    fun signer(hash: ByteArray, signature: String): String {
        // Layout r, s, v: bytes 0–31, 32–63 and the recovery byte at 64; a shorter signature
        // throws. web3j gives the address lowercase, so callers compare with a lowercase address.
        val b = Numeric.hexStringToByteArray(signature)
        return "0x" + Keys.getAddress(Sign.signedMessageHashToKey(hash, Sign.SignatureData(b[64], b.copyOfRange(0, 32), b.copyOfRange(32, 64))))
    }
}

class WebResult<T> : WebServiceCallback<T> {
    /**
     * Both stay null until a callback runs, and a later call overwrites an earlier one.
     */
    var out: T? = null
    var err: ErrorInfo? = null
    override fun success(output: T) { out = output }
    override fun failure(errMsg: ErrorInfo) { err = errMsg }
}
