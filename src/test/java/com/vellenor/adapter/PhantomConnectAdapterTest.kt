/*
 * Drives the Phantom adapter end to end under Robolectric. Each adapter call that opens the wallet
 * is caught as a started activity, answered by PhantomApp, and delivered back through
 * RedirectActivity, so the callback fires as it would on a device. setUp starts TlsStandIn before
 * ConnectManager.init. Every test except readyState connects first, because the signing calls
 * check the address against the connected accounts. Transactions are built as raw bytes, and the
 * wallet's ed25519 signature is verified over the message part.
 */
package com.vellenor.adapter

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import com.alvalix.common.ConnectCallback
import com.alvalix.common.ConnectConfig
import com.alvalix.common.ConnectManager
import com.alvalix.common.DisconnectCallback
import com.alvalix.common.SignAllCallback
import com.alvalix.common.SignCallback
import com.alvalix.common.TransactionCallback
import com.alvalix.common.controller.RedirectActivity
import com.alvalix.common.eip4361.Eip4361Message
import com.alvalix.common.model.Account
import com.alvalix.common.model.Chain
import com.alvalix.common.model.ConnectError
import com.alvalix.common.model.WalletReadyState
import com.iwebpp.crypto.TweetNaclFast
import com.standin.auth.SignInService
import com.standin.phantom.PhantomApp
import com.standin.tls.TlsStandIn
import com.zendetor.base.model.ChainType
import com.zendetor.base.model.DAppMetadata
import com.zendetor.base.model.EIP1559TransactionData
import network.particle.chains.ChainInfo
import org.bitcoinj.core.Base58
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.p2p.solanaj.core.Transaction
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class PhantomConnectAdapterTest {
    /**
     * JUnit builds a new test instance for each method, so every test gets its own adapter and
     * PhantomApp.
     */
    private val adapter = PhantomConnectAdapter()
    private val phantom = PhantomApp()
    /**
     * This is a getter, so the application is read from RuntimeEnvironment on each use rather than
     * captured when the test instance is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Holds the last deep link sent to the wallet so tests can read its query parameters. It stays
     * null until a call opens the wallet.
     */
    private var link: Uri? = null

    /** Collects the one answer a call gives, on whichever callback it comes. */
    private class Box : ConnectCallback, DisconnectCallback, SignCallback, SignAllCallback, TransactionCallback {
        /**
         * Each callback appends here, and call() requires exactly one entry. onDisconnected
         * records Unit so its arrival can be checked with assertEquals.
         */
        val got = mutableListOf<Any?>()
        override fun onConnected(account: Account) { got.add(account) }
        override fun onDisconnected() { got.add(Unit) }
        override fun onSigned(signature: String) { got.add(signature) }
        override fun onSigned(signatures: List<String>) { got.add(signatures) }
        override fun onTransaction(hash: String?) { got.add(hash) }
        override fun onError(error: ConnectError) { got.add(error) }
    }

    /** Runs [block]; if it opened the wallet, the app answers and the answer comes back as the phone would. */
    private fun call(rejectCode: Int? = null, block: (Box) -> Unit): Any? {
        val box = Box().also(block)
        // nextStartedActivity pops the intent the adapter launched. When it is null, the adapter
        // answered by itself, as the refusal tests rely on, and no wallet reply is simulated.
        val started = shadowOf(app).nextStartedActivity
        if (started != null) {
            link = started.data!!
            // With rejectCode null the app approves. A code such as 4001 makes it answer with that
            // error, which rejectionReachesOnErrorWithTheAppsCode expects to reach onError
            // unchanged.
            val answer = Intent(Intent.ACTION_VIEW, phantom.answer(link!!, rejectCode))
            // Creating RedirectActivity with the answer intent is what hands the reply to the
            // adapter's pending callback.
            Robolectric.buildActivity(RedirectActivity::class.java, answer).create()
        }
        // single() throws if the callback fired zero times or more than once, so a missing or
        // doubled answer fails the test.
        return box.got.single()
    }

    private fun connect() = (call { adapter.connect<ConnectConfig>(null, it) } as Account).publicAddress

    /** A legacy message: one System Program transfer paid and signed by [from]. */
    private fun transfer(from: String): ByteArray {
        // A freshly generated recipient key makes every transfer differ, so tx and tx2 in
        // signTransactionsAndSend are distinct messages.
        val to = TweetNaclFast.Signature.keyPair().publicKey
        val message = byteArrayOf(1, 0, 1, 3) + Base58.decode(from) + to + ByteArray(32) + ByteArray(32) { 7 } +
            byteArrayOf(1, 2, 2, 0, 1, 12, 2, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0)
        // One 64-byte signature slot of zeros sits ahead of the message. Bytes 1 to 64 are
        // therefore the signature and bytes from 65 onward are the message, which are the offsets
        // signedBy and the tests slice by.
        return byteArrayOf(1) + ByteArray(64) + message
    }

    /** The wallet's signature on a signed transaction checks against its own key. */
    private fun signedBy(address: String, tx: ByteArray) = TweetNaclFast.Signature(Base58.decode(address), null)
        .detached_verify(tx.copyOfRange(65, tx.size), tx.copyOfRange(1, 65))

    @Before
    fun setUp() {
        TlsStandIn.start() // analytics share NetworkUtil's client: it must trust the stand-in from the start
        val solana = ChainInfo.Solana
        val dApp = DAppMetadata("wc-id", "Demo", "https://demo.example/icon.png", "https://demo.example", "demo")
        // The current chain starts as Solana. Tests that need another chain switch it with
        // setChain afterwards.
        ConnectManager.init(app, solana, Chain(solana.id, ChainType.Solana), dApp, true)
    }

    @Test
    fun connectListAndDisconnect() {
        val address = connect()
        assertEquals(phantom.account.publicKey.toBase58(), address)
        // idleUntil keeps polling until an analytics record names both the address and the connect
        // action. assertNotNull fails if none ever appears.
        assertNotNull(SignInService.idleUntil { TlsStandIn.analytics.find { address in it && "\"action\":\"connect\"" in it } })
        assertEquals("https://demo.example", link!!.getQueryParameter("app_url"))
        // The cluster parameter follows from the Solana chain set in setUp.
        assertEquals("mainnet-beta", link!!.getQueryParameter("cluster"))
        assertTrue(adapter.connected(address))
        assertEquals(listOf(address), adapter.getAccounts().map { it.publicAddress })

        // Disconnect also goes through the wallet round trip. Unit is what Box records for
        // onDisconnected.
        assertEquals(Unit, call { adapter.disconnect(address, it) })
        assertFalse(adapter.connected(address))
        assertTrue(adapter.getAccounts().isEmpty())
        // After a disconnect, ConnectManager must hold no pending redirect callback.
        assertNull(ConnectManager.redirectCallback)
    }

    @Test
    fun rejectionReachesOnErrorWithTheAppsCode() {
        // Passing 4001 makes the app reject, and the adapter must pass that code and the app's
        // message through.
        val error = call(4001) { adapter.connect<ConnectConfig>(null, it) } as ConnectError
        assertEquals(4001, error.code)
        assertEquals("User rejected the request.", error.message)
        assertTrue(adapter.getAccounts().isEmpty())
    }

    @Test
    fun signMessageVerifyAndLogin() {
        val address = connect()
        // The message is handed to the adapter Base58-encoded, while verify takes the plain text.
        val signature = call { adapter.signMessage(address, Base58.encode("hello".toByteArray()), it) } as String
        assertTrue(adapter.verify(address, signature, "hello"))
        // A changed text and an unrelated key must both fail verification.
        assertFalse(adapter.verify(address, signature, "hullo"))
        assertFalse(adapter.verify(Base58.encode(TweetNaclFast.Signature.keyPair().publicKey), signature, "hello"))

        val message = Eip4361Message.createWithRequiredParameter("demo.example", "https://demo.example/login", address)
        // login signs the EIP-4361 text, so the signature verifies against message.toString().
        val login = call { adapter.login(address, message, it) } as String
        assertTrue(adapter.verify(address, login, message.toString()))
    }

    @Test
    fun signTransactionsAndSend() {
        val address = connect()
        val tx = transfer(address)
        // signTransaction answers Base64. The result must carry a valid signature while its
        // message bytes stay identical to what was sent.
        val signed = Base64.getDecoder().decode(call { adapter.signTransaction(address, Transaction.from(tx), it) } as String)
        assertTrue(signedBy(address, signed))
        assertEquals(tx.copyOfRange(65, tx.size).toList(), signed.copyOfRange(65, signed.size).toList())

        val tx2 = transfer(address)
        @Suppress("UNCHECKED_CAST")
        val all = call { adapter.signAllTransactions(address, arrayOf(Base58.encode(tx), Base58.encode(tx2)), it) } as List<String>
        // ed25519 signing is deterministic, so signing the same transfer again must yield
        // byte-for-byte the earlier result.
        assertEquals(signed.toList(), Base64.getDecoder().decode(all[0]).toList())
        assertTrue(signedBy(address, Base64.getDecoder().decode(all[1])))

        val hash = call { adapter.signAndSendTransaction(address, Base58.encode(tx), it) }
        // The reported hash equals the Base64 of the signature bytes produced when the same
        // transfer was signed earlier.
        assertEquals(Base64.getEncoder().encodeToString(signed.copyOfRange(1, 65)), hash)
    }

    @Test
    fun signingRefusals() {
        val address = connect()
        val stranger = Base58.encode(TweetNaclFast.Signature.keyPair().publicKey)
        val tx = Transaction.from(transfer(address))
        val evm = EIP1559TransactionData("0x1", "0xabc")
        // This address never connected, so the adapter refuses it with Unauthorized.
        assertTrue(call { adapter.signMessage(stranger, "3yZe7d", it) } is ConnectError.Unauthorized)
        // EVM transaction data given to the Solana wallet is refused with Params. A mixed list or
        // an empty list gets the same refusal.
        assertTrue(call { adapter.signTransaction(address, evm, it) } is ConnectError.Params)
        assertTrue(call { adapter.signAllTransactions(address, listOf(tx, evm), it) } is ConnectError.Params)
        assertTrue(call { adapter.signAllTransactions(address, emptyList(), it) } is ConnectError.Params)

        // Once the chain is switched to EVM, sending must fail with UnSupportChain.
        ConnectManager.setChain(Chain(ChainInfo.Ethereum.id, ChainType.EVM))
        assertTrue(call { adapter.signAndSendTransaction(address, tx, it) } is ConnectError.UnSupportChain)
    }

    @Test
    fun readyState() {
        // The state is NotDetected until the app.phantom package is installed. It becomes
        // Unsupported once the chain is EVM, even with the app installed.
        assertEquals(WalletReadyState.NotDetected, adapter.readyState)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "app.phantom" })
        assertEquals(WalletReadyState.Installed, adapter.readyState)
        ConnectManager.setChain(Chain(ChainInfo.Ethereum.id, ChainType.EVM))
        assertEquals(WalletReadyState.Unsupported, adapter.readyState)
    }
}
