/*
 * Exercises MetaMaskConnectAdapter over WalletConnect against a WalletConnectWallet that opens
 * pairing URIs and answers requests; its approveSessions and rejectRequests flags make it refuse.
 * setUp clears ParticleConnect's init flag through reflection, re-initialises it with MetaMask and
 * OKX adapters, and picks the MetaMask one. Work posted to the main looper runs only when idle()
 * drains it, so every adapter call is followed by idle() before its Rec is read. Connecting goes
 * through the QR URI the adapter publishes, or through a deep link when io.metamask is installed,
 * and signatures are checked by recovering the signer with web3j.
 */
package com.wallet.connect.adapter

import android.content.pm.PackageInfo
import android.os.Looper
import com.alvalix.common.ConnectCallback
import com.alvalix.common.ConnectConfig
import com.alvalix.common.DisconnectCallback
import com.alvalix.common.RequestCallback
import com.alvalix.common.SignCallback
import com.alvalix.common.TransactionCallback
import com.alvalix.common.eip4361.Eip4361Message
import com.alvalix.common.eip4361.Web3jSignatureVerifier
import com.alvalix.common.model.Account
import com.alvalix.common.model.ConnectError
import com.alvalix.common.model.WalletReadyState
import com.standin.walletconnect.WalletConnectWallet
import com.zendetor.base.Env
import com.zendetor.base.ParticleNetwork
import com.zendetor.base.data.SignOutput
import com.zendetor.base.data.WebServiceCallback
import com.zendetor.base.iaa.FeeModeNative
import com.zendetor.base.iaa.IAAProvider
import com.zendetor.base.iaa.IAAService
import com.zendetor.base.iaa.MessageSigner
import com.zendetor.base.model.DAppMetadata
import com.zendetor.base.model.EIP1559TransactionData
import com.zendetor.connect.ParticleConnect
import java.lang.reflect.Proxy
import network.particle.chains.ChainInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.web3j.crypto.Hash
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.crypto.StructuredDataEncoder
import org.web3j.utils.Numeric

@RunWith(RobolectricTestRunner::class)
class WalletConnectAdapterTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is lateinit because it can only be taken from ParticleConnect after setUp has
     * initialised it.
     */
    private lateinit var adapter: MetaMaskConnectAdapter
    private lateinit var wallet: WalletConnectWallet

    /** Records whatever an adapter call answers. */
    private class Rec : ConnectCallback, SignCallback, TransactionCallback, RequestCallback, DisconnectCallback {
        /**
         * result and error are kept apart so a failing call can be shown to leave result null. A
         * later callback of the same kind overwrites an earlier one.
         */
        var result: Any? = null
        var error: ConnectError? = null
        override fun onConnected(account: Account) { result = account }
        override fun onSigned(signature: String) { result = signature }
        override fun onTransaction(hash: String?) { result = hash }
        override fun onRequestCallback(result: String?) { this.result = result }
        /**
         * Unit marks a completed disconnect so it can be compared with assertEquals.
         */
        override fun onDisconnected() { result = Unit }
        override fun onError(error: ConnectError) { this.error = error }
    }

    @Before
    fun setUp() {
        val dApp = DAppMetadata("wc-project", "Demo dApp", "https://dapp.example/icon.png", "https://dapp.example", "demo")
        // ParticleConnect keeps its first init for the whole sandbox; each test has a new application.
        ParticleConnect::class.java.getDeclaredField("sdkInitialized").apply { isAccessible = true }.set(null, false)
        // ParticleConnect starts in the DEV environment on Ethereum, and the lambda supplies the
        // adapters it registers.
        ParticleConnect.init(app, Env.DEV, ChainInfo.ethereum, dApp) { listOf(MetaMaskConnectAdapter(), OKXConnectAdapter()) }
        ParticleConnect.setChain(ChainInfo.ethereum)
        // single() fails unless exactly one MetaMask adapter was registered.
        adapter = ParticleConnect.getAdapters().filterIsInstance<MetaMaskConnectAdapter>().single()
        wallet = WalletConnectWallet()
    }

    /**
     * Runs every task queued on the main looper. Adapter callbacks are not delivered until this
     * runs.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun connect(): Rec {
        val rec = Rec()
        adapter.connect<ConnectConfig>(null, rec)
        // The first idle lets the adapter publish its pairing URI. replayCache.last() then reads
        // the newest one, and the second idle delivers the session approval to rec.
        idle()
        wallet.open(adapter.qrUriModel.replayCache.last())
        idle()
        return rec
    }

    /**
     * The looper is drained before the Rec is returned, so its fields already hold the answer.
     */
    private fun call(block: (Rec) -> Unit) = Rec().also { block(it); idle() }

    /**
     * Recovers the signer from a 65-byte hex signature laid out as r (bytes 0 to 31), s (bytes 32
     * to 63) and v (byte 64). Keys.getAddress gives hex without a prefix, so "0x" is prepended.
     */
    private fun recover(hash: ByteArray, signature: String): String {
        val sig = Numeric.hexStringToByteArray(signature)
        val key = Sign.signedMessageHashToKey(hash, Sign.SignatureData(sig[64], sig.copyOfRange(0, 32), sig.copyOfRange(32, 64)))
        return "0x" + Keys.getAddress(key)
    }

    @Test
    fun connectThroughQrUriStoresSessionUntilDisconnect() {
        val rec = connect()

        assertEquals(wallet.address, (rec.result as Account).publicAddress)
        assertTrue(adapter.connected(wallet.address))
        assertTrue(adapter.getAccounts().any { it.publicAddress == wallet.address })
        // Only the MetaMask adapter owns the session, so the OKX adapter is not returned for this
        // address.
        assertEquals(listOf(adapter), ParticleConnect.getAdapterByAddress(wallet.address))

        assertEquals(Unit, call { adapter.disconnect(wallet.address, it) }.result)
        assertFalse(adapter.connected(wallet.address))
        assertTrue(adapter.getAccounts().none { it.publicAddress == wallet.address })
    }

    @Test
    fun installedWalletIsOpenedByDeepLinkAndItsRejectionIsReported() {
        // With the package installed, connect launches a deep link instead of relying only on the
        // QR URI.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "io.metamask" })
        wallet.approveSessions = false
        val rec = Rec()
        adapter.connect<ConnectConfig>(null, rec)
        val link = shadowOf(app).nextStartedActivity.dataString!!
        // The WalletConnect URI is carried percent-encoded after uri=, so its "wc:" scheme appears
        // as wc%3A.
        assertTrue(link.startsWith("metamask://wc?uri=wc%3A"))

        // The wallet opens the same link, but with approveSessions false it refuses, and the
        // adapter reports Rejected.
        wallet.open(link)
        idle()
        assertTrue(rec.error is ConnectError.Rejected)
        assertFalse(adapter.connected(wallet.address))
    }

    @Test
    fun signsLoginMessageAndTypedDataThroughTheWallet() {
        connect()
        val message = Eip4361Message.createWithRequiredParameter("dapp.example", "https://dapp.example/login", wallet.address)
        val signature = call { adapter.login(wallet.address, message, it) }.result as String
        assertTrue(adapter.verify(wallet.address, signature, message.toString()))
        // The recovered address is lowercased before the comparison.
        assertEquals(wallet.address, Web3jSignatureVerifier.recoverAddressFromSignature(signature, message.toString()).lowercase())

        val typedData = """{"types":{"EIP712Domain":[{"name":"name","type":"string"},{"name":"chainId","type":"uint256"}],
            "Mail":[{"name":"contents","type":"string"}]},"primaryType":"Mail","domain":{"name":"Demo","chainId":1},
            "message":{"contents":"hello"}}"""
        val typedSignature = call { adapter.signTypedData(wallet.address, typedData, it) }.result as String
        // The typed-data signature is over the raw EIP-712 hash with no personal-message prefix,
        // so recover is given that hash directly.
        assertEquals(wallet.address, recover(StructuredDataEncoder(typedData).hashStructuredData(), typedSignature))
        // Unparsable typed data comes back with -32602, the JSON-RPC invalid-params code.
        assertEquals(-32602, call { adapter.signTypedData(wallet.address, "{not typed data", it) }.error!!.code)
    }

    @Test
    fun sendsTransactionAndReportsTheWalletsError() {
        connect()
        // The EIP-1559 data is encoded to its hex form before it is handed to
        // signAndSendTransaction.
        val tx = EIP1559TransactionData(
            "0x1", wallet.address, "0x000000000000000000000000000000000000dEaD", "0x2386f26fc10000",
            nonce = "0x0", gasLimit = "0x5208", maxPriorityFeePerGas = "0x3b9aca00", maxFeePerGas = "0x6fc23ac00"
        ).encode()
        val hash = call { adapter.signAndSendTransaction(wallet.address, tx, it) }.result as String
        // A transaction hash is 32 bytes written as 64 lowercase hex digits.
        assertTrue(hash.matches(Regex("0x[0-9a-f]{64}")))

        // With rejectRequests on, the wallet refuses. Code 4001 reaches onError and result stays
        // null.
        wallet.rejectRequests = true
        val rejected = call { adapter.signAndSendTransaction(wallet.address, tx, it) }
        assertEquals(null, rejected.result)
        assertEquals(4001, rejected.error!!.code)
    }

    @Test
    fun sendsWithFeeModeThroughCallersAAServiceSignedByTheWallet() {
        connect()
        var signed: String? = null
        // The caller's AA service: has the wallet sign the user-op hash, then answers the op hash.
        val aaService = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IAAService::class.java, IAAProvider::class.java)) { proxy, method, args ->
            when (method.name) {
                "getIaaProvider" -> return@newProxyInstance proxy
                "getApiName", "getVersion" -> return@newProxyInstance "TEST"
            }
            // For quickSendTransaction, the code reads args[0] as the transaction string, args[2]
            // as the wallet's MessageSigner and args[3] as the send callback. The user-op hash is
            // the Keccak of args[0].
            if (method.name == "quickSendTransaction") {
                @Suppress("UNCHECKED_CAST") val sendCallback = args[3] as WebServiceCallback<SignOutput>
                val userOpHash = Hash.sha3String(args[0] as String)
                (args[2] as MessageSigner).signMessage(userOpHash, object : WebServiceCallback<SignOutput> {
                    override fun success(output: SignOutput) {
                        // The wallet signs the hash bytes as a personal message, so recovery uses
                        // the Ethereum message hash of those bytes, and the recovered signer is
                        // stored in signed.
                        signed = recover(Sign.getEthereumMessageHash(Numeric.hexStringToByteArray(userOpHash)), output.signature!!)
                        // The Keccak of the signature stands as the op hash, which is 32 bytes of
                        // hex and so matches the regex at the end.
                        sendCallback.success(SignOutput(Hash.sha3(output.signature!!)))
                    }
                    // Wallet failures are forwarded unchanged to the adapter's send callback.
                    override fun failure(errMsg: com.zendetor.base.data.ErrorInfo) = sendCallback.failure(errMsg)
                }, null)
            }
            // Every other proxied method returns Unit.
            Unit
        } as IAAService
        // The proxy is installed as the global AA service before the send, so a fee-mode send goes
        // through it.
        ParticleNetwork.setAAService(aaService)

        val rec = call { adapter.signAndSendTransaction(wallet.address, "0xabcdef", FeeModeNative(), it) }
        // A second idle runs the work queued while the wallet's signature and the service's answer
        // were delivered.
        idle()
        assertEquals(wallet.address, signed)
        assertTrue((rec.result as String).matches(Regex("0x[0-9a-f]{64}")))
    }

    @Test
    fun requestIsAnsweredThroughTheSessionAndReadyStateFollowsChainAndInstall() {
        connect()
        // personal_sign takes the message first and the address second, and the result verifies
        // against the plain "gm".
        val signature = call { adapter.request(wallet.address, "personal_sign", listOf("gm", wallet.address), it) }.result as String
        assertTrue(adapter.verify(wallet.address, signature, "gm"))
        // eth_chainId is answered with -32601, the JSON-RPC method-not-found code.
        assertEquals(-32601, call { adapter.request(wallet.address, "eth_chainId", null, it) }.error!!.code)

        // The state is NotDetected until io.metamask is installed, then Installed, and Unsupported
        // once the chain is Solana.
        assertEquals(WalletReadyState.NotDetected, adapter.readyState)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "io.metamask" })
        assertEquals(WalletReadyState.Installed, adapter.readyState)
        ParticleConnect.setChain(ChainInfo.solana)
        assertEquals(WalletReadyState.Unsupported, adapter.readyState)
    }

    @Test
    fun unknownAddressAndSolanaOnlyMethodsAreRefused() {
        // Before any connect the address has no session, so signing is refused with Disconnected.
        val unknown = call { adapter.signMessage(wallet.address, "hi", it) }
        assertTrue(unknown.error is ConnectError.Disconnected)
        connect()
        // signTransaction is refused with UnSupportMethod even while connected.
        assertTrue(call { adapter.signTransaction(wallet.address, "0x", it) }.error is ConnectError.UnSupportMethod)
    }
}
