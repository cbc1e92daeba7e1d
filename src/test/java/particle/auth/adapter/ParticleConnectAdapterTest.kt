/*
 * Drives ParticleConnectAdapter end to end against the in-process SignInService. Each test starts
 * the SDK on one chain and usually logs in through the page. It then checks connect, signing on
 * EVM and Solana, chain switching, account pages, logout, disconnect and node requests. Calls that
 * need the page go through page(), calls answered at once go through now(), and network calls are
 * awaited with SignInService.idleUntil. Results land in a Rec.
 */
package particle.auth.adapter

import android.app.Activity
import com.alvalix.common.ConnectCallback
import com.alvalix.common.DisconnectCallback
import com.alvalix.common.RequestCallback
import com.alvalix.common.SignAllCallback
import com.alvalix.common.SignCallback
import com.alvalix.common.TransactionCallback
import com.alvalix.common.eip4361.Eip4361Message
import com.alvalix.common.model.Account
import com.alvalix.common.model.ConnectError
import com.alvalix.common.utils.AddressUtils
import com.iwebpp.crypto.TweetNaclFast
import com.standin.auth.SignInService
import com.standin.tls.TlsStandIn
import com.zendetor.base.ParticleNetwork
import com.zendetor.base.data.WebOutput
import com.zendetor.base.iaa.FeeModeNative
import com.zendetor.base.model.ChainType
import com.zendetor.base.model.LoginType
import com.zendetor.base.model.ResultCallback
import com.zendetor.network.ParticleNetworkAuth.getSecurityAccount
import com.zendetor.network.ParticleNetworkAuth.isLoginAsync
import com.zendetor.network.ParticleNetworkAuth.logout
import com.zendetor.network.ParticleNetworkAuth.openWebWallet
import com.zendetor.network.WebResult
import com.zendetor.network.WebSignIn
import com.zendetor.network.WebSignIn.TYPED
import com.zendetor.network.WebSignIn.signer
import kotlinx.coroutines.runBlocking
import network.particle.chains.ChainInfo
import org.bitcoinj.core.Base58
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.web3j.crypto.StructuredDataEncoder

@RunWith(RobolectricTestRunner::class)
class ParticleConnectAdapterTest {
    /**
     * Out holds what the last callback gave: an address on connect, true on disconnect or success,
     * false on failure, a signature, a list of signatures or a hash. onRequestCallback wraps its
     * result in a one-item list so that a null answer differs from no answer yet.
     */
    class Rec : ConnectCallback, DisconnectCallback, SignCallback, SignAllCallback, TransactionCallback, RequestCallback, ResultCallback {
        var out: Any? = null
        var err: ConnectError? = null
        override fun onConnected(account: Account) { out = account.publicAddress }
        override fun onDisconnected() { out = true }
        override fun onSigned(signature: String) { out = signature }
        override fun onSigned(signatures: List<String>) { out = signatures }
        override fun onTransaction(hash: String?) { out = hash }
        override fun onRequestCallback(result: String?) { out = listOf(result) }
        override fun success() { out = true }
        override fun failure() { out = false }
        override fun onError(error: ConnectError) { err = error }
    }

    private lateinit var svc: SignInService
    private lateinit var adapter: ParticleConnectAdapter

    /** Starts on chainInfo and, with login, connects through the log-in page; returns the address. */
    private fun start(chainInfo: ChainInfo, login: Boolean = true): String? {
        svc = WebSignIn.start(chainInfo)
        adapter = ParticleConnectAdapter()
        // A null config logs in through the page; the cast fails if connect ended in onError and
        // out stayed null.
        return if (login) page { adapter.connect<ParticleConnectConfig>(null, it) }.out as String else null
    }

    /**
     * Browsing after the call lets callbacks that wait on the page fire before the Rec is read.
     */
    private fun page(call: (Rec) -> Unit) = Rec().also { call(it); svc.browse() }
    private fun now(call: (Rec) -> Unit) = Rec().also(call)

    @Test
    fun connectLogsInAndAnswersTheAccountOfTheChainType() {
        val address = start(ChainInfo.Solana)!!
        assertTrue(AddressUtils.isSolanaAddress(address))
        assertEquals(listOf(address), adapter.getAccounts().map { it.publicAddress })
        assertEquals(address, adapter.getUserInfo()!!.getWallet(ChainType.Solana)!!.publicAddress)
        assertTrue(adapter.connected(address))
        // Once connected, a second connect answers the same address at once, with no page.
        assertEquals(address, now { adapter.connect<ParticleConnectConfig>(null, it) }.out)
    }

    @Test
    fun malformedAccountsAreRefusedAndAClosedPageIsCanceled() {
        start(ChainInfo.Ethereum, login = false)
        // Input checks answer before any page: an invalid email gives 100001, a phone that fails
        // the check gives 100000.
        assertEquals(100001, now { adapter.connect(ParticleConnectConfig(LoginType.EMAIL, "not-an-email"), it) }.err!!.code)
        assertEquals(100000, now { adapter.connect(ParticleConnectConfig(LoginType.PHONE, "12345"), it) }.err!!.code)
        val closed = Rec().also { adapter.connect<ParticleConnectConfig>(null, it) }
        // Closing the page instead of completing it gives error 2100 and leaves the adapter
        // unconnected.
        svc.browse(close = true)
        assertEquals(2100, closed.err!!.code)
        assertFalse(adapter.connected())
    }

    @Test
    fun evmSignsMessagesTypedDataAndTransactionsOnThePage() {
        val address = start(ChainInfo.Ethereum)!!
        assertTrue(adapter.verify(address, page { adapter.signMessage(address, "hello", it) }.out as String, "hello"))
        // The page request carries the signing address as from.
        assertEquals(address, svc.pages.last()["from"].asString)
        assertTrue(adapter.verify(address, page { adapter.signMessageUnique(address, "hello", it) }.out as String, "hello"))
        val hash = StructuredDataEncoder(TYPED).hashStructuredData()
        assertEquals(address, signer(hash, page { adapter.signTypedData(address, TYPED, it) }.out as String))
        assertEquals(address, svc.pages.last()["from"].asString)
        assertEquals(address, signer(hash, page { adapter.signTypedDataUnique(address, TYPED, it) }.out as String))
        val message = Eip4361Message.createWithRequiredParameter("dapp.example", "https://dapp.example", address)
        // login signs the text of the EIP-4361 message, so it is verified against
        // message.toString().
        assertTrue(adapter.verify(address, page { adapter.login(address, message, it) }.out as String, message.toString()))

        val tx = """{"from":"$address","to":"0x000000000000000000000000000000000000dead","value":"0x1","gas":"0x5208","gasPrice":"0x1","data":"0x"}"""
        // One send without FeeModeNative and one with it; each answers the hash the service
        // recorded for it, in the same order.
        val hashes = listOf(page { adapter.signAndSendTransaction(address, tx, it) }.out, page { adapter.signAndSendTransaction(address, tx, FeeModeNative(), it) }.out)
        assertEquals(svc.sent.map { it.id }, hashes)
        // On EVM, signing without sending is refused at once as unsupported, and a from address
        // other than the connected one is refused as an unsupported wallet.
        assertTrue(now { adapter.signTransaction(address, "tx", it) }.err is ConnectError.UnSupportMethod)
        assertTrue(now { adapter.signAllTransactions(address, arrayOf("tx"), it) }.err is ConnectError.UnSupportMethod)
        assertTrue(now { adapter.signMessage("0x12", "m", it) }.err is ConnectError.UnSupportWallet)
    }

    @Test
    fun solanaSignsMessagesAndTransactionsOnThePage() {
        val address = start(ChainInfo.Solana)!!
        val key = Base58.decode(address)
        // The message goes in as Base58 of its bytes, while the signature is checked against the
        // plain text.
        assertTrue(adapter.verify(address, page { adapter.signMessage(address, Base58.encode("hello".toByteArray()), it) }.out as String, "hello"))
        // one signature slot, header (1 signer), keys: the wallet and a program, blockhash, no instructions
        val tx = Base58.encode(byteArrayOf(1) + ByteArray(64) + byteArrayOf(1, 0, 1, 2) + key + ByteArray(32) + ByteArray(32) { 7 } + byteArrayOf(0))
        val signed = Base58.decode(page { adapter.signTransaction(address, tx, it) }.out as String)
        // Ed25519 detached check: the signature is bytes 1 to 64 and the signed message runs from
        // byte 65 to the end, under the wallet's public key; verifying needs no secret key.
        assertTrue(TweetNaclFast.Signature(key, ByteArray(0)).detached_verify(signed.copyOfRange(65, signed.size), signed.copyOfRange(1, 65)))
        assertEquals(2, (page { adapter.signAllTransactions(address, arrayOf(tx, tx), it) }.out as List<*>).size)
        val sent = page { adapter.signAndSendTransaction(address, tx, it) }.out
        assertEquals(svc.sent.single().id, sent)
        // An empty array is refused as a params error, and typed data is unsupported on Solana.
        assertTrue(now { adapter.signAllTransactions(address, arrayOf(), it) }.err is ConnectError.Params)
        assertTrue(now { adapter.signTypedData(address, TYPED, it) }.err is ConnectError.UnSupportMethod)
    }

    @Test
    fun switchChainCreatesTheMissingWalletAndAccountPagesWork() {
        val address = start(ChainInfo.Solana)!!
        // Switching from Solana to Ethereum goes through a page, moves ParticleNetwork's chain and
        // gives the user an EVM wallet.
        assertEquals(true, page { adapter.switchChain(ChainInfo.Ethereum, it) }.out)
        assertEquals(ChainInfo.Ethereum, ParticleNetwork.chainInfo)
        assertTrue(AddressUtils.isEVMAddress(adapter.getUserInfo()!!.getWallet(ChainType.EVM)!!.publicAddress))

        // After the account and security page, both the cached login and getSecurityAccount are
        // expected to carry a security account.
        val security = WebResult<WebOutput>().also { adapter.openAccountAndSecurity(it); svc.browse() }
        assertNotNull(security.out)
        assertNotNull(runBlocking { ParticleNetwork.isLoginAsync() }!!.securityAccount)
        assertNotNull(runBlocking { ParticleNetwork.getSecurityAccount() })
        // With a null callback the page is still expected to open, which the non-null browse()
        // result checks.
        adapter.openAccountAndSecurity(null)
        assertNotNull(svc.browse())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ParticleNetwork.openWebWallet(activity)
        // The web wallet URI carries the user's token; it is read here because disconnect clears
        // the user info.
        val token = adapter.getUserInfo()!!.token
        assertEquals(token, shadowOf(activity).nextStartedActivity.data!!.getQueryParameter("token"))

        val disconnected = Rec().also { adapter.disconnect(address, it) }
        // The disconnect answer arrives later, so the test waits with idleUntil; afterwards the
        // user info, the service's user for the token and signing are all gone.
        SignInService.idleUntil { disconnected.out }
        assertNull(adapter.getUserInfo())
        assertNull(svc.user(token))
        assertTrue(now { adapter.signMessage(address, "m", it) }.err is ConnectError.Disconnected)
    }

    @Test
    fun logoutPageClearsTheUser() {
        start(ChainInfo.Ethereum)
        // Logout goes through its own page and leaves the adapter unconnected.
        assertNotNull(WebResult<WebOutput>().also { ParticleNetwork.logout(it); svc.browse() }.out)
        assertFalse(adapter.connected())
    }

    @Test
    fun requestIsAnsweredByTheNodeAndItsErrorReachesOnError() {
        val address = start(ChainInfo.Ethereum)!!
        val block = Rec().also { adapter.request(address, "eth_blockNumber", null, it) }
        // The node's default answer to eth_blockNumber is 0x0; an unknown method gets JSON-RPC's
        // -32601, method not found.
        assertEquals(listOf("0x0"), SignInService.idleUntil { block.out })
        val unknown = Rec().also { adapter.request(address, "eth_unknown", listOf(), it) }
        assertEquals(-32601, SignInService.idleUntil { unknown.err }!!.code)

        // A null result is an answer; a node that fails reaches onError.
        TlsStandIn.handle("rpc.walletsdk.example", "/evm-chain") { TlsStandIn.json("""{"jsonrpc":"2.0","id":1,"result":null}""") }
        val none = Rec().also { adapter.request(address, "eth_getTransactionByHash", listOf("0x1"), it) }
        assertEquals(listOf(null), SignInService.idleUntil { none.out })
        // A 503 reply is expected to reach onError as ConnectError.System rather than arrive as a
        // result.
        TlsStandIn.handle("rpc.walletsdk.example", "/evm-chain") { TlsStandIn.json("{}", 503) }
        val failed = Rec().also { adapter.request(address, "eth_blockNumber", null, it) }
        assertTrue(SignInService.idleUntil { failed.err } is ConnectError.System)
    }
}
