/*
 * Drives SolanaConnectAdapter end to end against a local SolanaNode under Robolectric. It covers
 * wallet creation and listing, import and export, message and transaction signing, sending, RPC
 * requests and the error paths. Each adapter call answers through a callback, so call wraps it in
 * a Box and idles the main looper until exactly one answer arrives. setUp points a fresh adapter
 * at a freshly started node and selects the Solana chain; tearDown stops the node. Transactions
 * are built by hand with transfer, so signatures can be checked byte for byte.
 */
package com.ixririo.adapter

import android.os.Looper
import com.alvalix.common.ConnectCallback
import com.alvalix.common.ConnectConfig
import com.alvalix.common.ConnectManager
import com.alvalix.common.DisconnectCallback
import com.alvalix.common.RequestCallback
import com.alvalix.common.SignAllCallback
import com.alvalix.common.SignCallback
import com.alvalix.common.TransactionCallback
import com.alvalix.common.eip4361.Eip4361Message
import com.alvalix.common.model.Account
import com.alvalix.common.model.Chain
import com.alvalix.common.model.ConnectError
import com.alvalix.common.model.WalletImportedException
import com.alvalix.common.model.WalletReadyState
import com.iwebpp.crypto.TweetNaclFast
import com.standin.solana.SolanaNode
import com.zendetor.base.model.ChainType
import com.zendetor.base.model.EIP1559TransactionData
import kotlinx.coroutines.runBlocking
import network.particle.chains.ChainInfo
import org.bitcoinj.core.Base58
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.p2p.solanaj.core.Transaction
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class SolanaConnectAdapterTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own node.
     */
    private val node = SolanaNode()
    private lateinit var adapter: SolanaConnectAdapter

    /** Collects the one answer a call gives, on whichever callback it comes. */
    private class Box : ConnectCallback, DisconnectCallback, SignCallback, SignAllCallback,
        TransactionCallback, RequestCallback {
        val got = mutableListOf<Any?>()
        override fun onConnected(account: Account) { got.add(account) }
        /**
         * The disconnect answer is recorded as Unit, so a test can compare it directly.
         */
        override fun onDisconnected() { got.add(Unit) }
        override fun onSigned(signature: String) { got.add(signature) }
        override fun onSigned(signatures: List<String>) { got.add(signatures) }
        override fun onTransaction(hash: String?) { got.add(hash) }
        override fun onRequestCallback(result: String?) { got.add(result) }
        override fun onError(error: ConnectError) { got.add(error) }
    }

    /**
     * Polls for up to 20 seconds, running queued main-looper tasks every 5 ms so callbacks posted
     * to the main thread fire. single() fails the test when no answer came in time or when more
     * than one came.
     */
    private fun call(block: (Box) -> Unit): Any? {
        val box = Box().also(block)
        val end = System.currentTimeMillis() + 20_000
        while (box.got.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return box.got.single()
    }

    /**
     * With no config, connect answers with a newly created account, mnemonic included.
     */
    private fun connect() = call { adapter.connect<ConnectConfig>(null, it) } as Account

    /** A legacy message: one System Program transfer signed by [from]. */
    private fun transfer(from: String, to: String, lamports: Long): ByteArray {
        val message = ByteArrayOutputStream().apply {
            write(byteArrayOf(1, 0, 1, 3))
            write(Base58.decode(from)); write(Base58.decode(to)); write(ByteArray(32))
            write(ByteArray(32) { 7 })
            write(byteArrayOf(1, 2, 2, 0, 1, 12))
            write(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(2).putLong(lamports).array())
        }.toByteArray()
        // One prefix byte and a 64-byte zeroed signature slot come before the message. The message
        // therefore starts at offset 65, and the signature occupies bytes 1 to 65 of a signed
        // copy.
        return byteArrayOf(1) + ByteArray(64) + message
    }

    /**
     * A random public key, Base58-encoded like real addresses, for which the adapter holds no
     * wallet.
     */
    private fun newAddress() = Base58.encode(TweetNaclFast.Signature.keyPair().publicKey)

    @Before
    fun setUp() {
        // Each test's adapter is built on the node started for that test.
        adapter = SolanaConnectAdapter(node.start())
        val solana = ChainInfo.Solana
        // Selects Solana as the current chain; signingRefusals later switches it to Ethereum.
        ConnectManager.init(RuntimeEnvironment.getApplication(), solana, Chain(solana.id, ChainType.Solana), null, true)
    }

    @After
    fun tearDown() = node.close()

    @Test
    fun createListAndDisconnect() {
        val account = connect()
        val address = account.publicAddress
        // A new wallet comes with a 12-word mnemonic, and getAccounts lists it with that same
        // mnemonic.
        assertEquals(12, account.mnemonic!!.split(" ").size)
        assertTrue(adapter.connected(address))
        assertTrue(adapter.getAccounts().any { it.publicAddress == address && it.mnemonic == account.mnemonic })
        // Loadable while the current chain is Solana; signingRefusals shows Unsupported once the
        // chain is EVM.
        assertEquals(WalletReadyState.Loadable, adapter.readyState)

        // Disconnect answers through onDisconnected and removes the account from getAccounts.
        assertEquals(Unit, call { adapter.disconnect(address, it) })
        assertFalse(adapter.connected(address))
        assertTrue(adapter.getAccounts().none { it.publicAddress == address })
    }

    @Test
    fun importAndExport() = runBlocking {
        val account = connect()
        val address = account.publicAddress
        // Importing the mnemonic of a wallet that is still held is refused with
        // WalletImportedException, thrown rather than passed to a callback.
        assertThrows(WalletImportedException::class.java) {
            runBlocking { adapter.importWalletFromMnemonic(account.mnemonic!!) }
        }
        val key = adapter.exportWalletPrivateKey(address)!!
        call { adapter.disconnect(address, it) }
        // After a disconnect, the mnemonic and the exported private key each re-derive the same
        // address, and the key exports unchanged.
        assertEquals(address, adapter.importWalletFromMnemonic(account.mnemonic!!).publicAddress)
        call { adapter.disconnect(address, it) }
        assertEquals(address, adapter.importWalletFromPrivateKey(key).publicAddress)
        assertEquals(key, adapter.exportWalletPrivateKey(address))
    }

    @Test
    fun signMessageVerifyAndLogin() {
        val address = connect().publicAddress
        // signMessage takes the message as Base58 text, while verify takes the plain text.
        val signature = call { adapter.signMessage(address, Base58.encode("hello".toByteArray()), it) } as String
        assertTrue(adapter.verify(address, signature, "hello"))
        assertFalse(adapter.verify(address, signature, "hullo"))
        // A signature verifies only against the signer's address and the exact text.
        assertFalse(adapter.verify(newAddress(), signature, "hello"))

        val message = Eip4361Message.createWithRequiredParameter("app.example", "https://app.example/login", address)
        // login signs the EIP-4361 text itself, that is, message.toString().
        val login = call { adapter.login(address, message, it) } as String
        assertTrue(adapter.verify(address, login, message.toString()))
    }

    @Test
    fun signTransactionsTypedAndBase58() {
        val address = connect().publicAddress
        val tx = transfer(address, newAddress(), 10)
        // The result is the whole signed transaction in standard Base64.
        val typed = call { adapter.signTransaction(address, Transaction.from(tx), it) } as String
        val signed = Base64.getDecoder().decode(typed)
        val message = tx.copyOfRange(65, tx.size)
        assertTrue(TweetNaclFast.Signature(Base58.decode(address), null)
            .detached_verify(message, signed.copyOfRange(1, 65)))
        assertTrue(signed.copyOfRange(65, signed.size).contentEquals(message))
        // A Base58 string of the same bytes gives the identical result to a Transaction object.
        assertEquals(typed, call { adapter.signTransaction(address, Base58.encode(tx), it) })

        val tx2 = transfer(address, newAddress(), 20)
        val all = call { adapter.signAllTransactions(address, listOf(Transaction.from(tx), Transaction.from(tx2)), it) }
        // signAllTransactions keeps input order: its first result equals the single signature of
        // tx, and the Base58 array form returns the same list.
        assertEquals(typed, (all as List<*>)[0])
        assertEquals(all, call { adapter.signAllTransactions(address, arrayOf(Base58.encode(tx), Base58.encode(tx2)), it) })
    }

    @Test
    fun signingRefusals() {
        val address = connect().publicAddress
        val tx = Transaction.from(transfer(address, newAddress(), 1))
        // An empty list, and a list that mixes in an EVM transaction, are both refused with
        // ConnectError.Params.
        assertTrue(call { adapter.signAllTransactions(address, emptyList(), it) } is ConnectError.Params)
        val evm = EIP1559TransactionData("0x1", "0xabc")
        assertTrue(call { adapter.signAllTransactions(address, listOf(tx, evm), it) } is ConnectError.Params)
        // An EVM transaction on its own is refused with Params as well.
        assertTrue(call { adapter.signTransaction(address, evm, it) } is ConnectError.Params)
        // An address the adapter holds no wallet for gets Unauthorized, for transactions and for
        // messages alike.
        assertTrue(call { adapter.signTransaction(newAddress(), tx, it) } is ConnectError.Unauthorized)
        assertTrue(call { adapter.signMessage(newAddress(), "3yZe7d", it) } is ConnectError.Unauthorized)
        // Failures inside the signing coroutine reach onError: plain text that is not Base58, a
        // transaction the wallet does not sign.
        assertTrue(call { adapter.signMessage(address, "hello", it) } is ConnectError.System)
        val foreign = Transaction.from(transfer(newAddress(), newAddress(), 1))
        assertTrue(call { adapter.signTransaction(address, foreign, it) } is ConnectError.System)
        assertTrue(call { adapter.signAllTransactions(address, listOf(foreign), it) } is ConnectError.System)

        // Switching ConnectManager to an EVM chain makes the adapter report Unsupported. It then
        // refuses signing and requests with UnSupportChain, even for the address it holds.
        ConnectManager.setChain(Chain(ChainInfo.Ethereum.id, ChainType.EVM))
        assertEquals(WalletReadyState.Unsupported, adapter.readyState)
        assertTrue(call { adapter.signTransaction(address, tx, it) } is ConnectError.UnSupportChain)
        assertTrue(call { adapter.request(address, "getBalance", listOf(address), it) } is ConnectError.UnSupportChain)
    }

    @Test
    fun sendTransactionAndRequest() {
        val address = connect().publicAddress
        // Airdrops 5000 so the account can fund the transfer; the answer itself is ignored.
        call { adapter.request(address, "requestAirdrop", listOf(address, 5000), it) }
        val to = newAddress()
        val tx = transfer(address, to, 1200)
        // Ed25519 signatures are deterministic, so signing first yields the signature the send
        // will carry.
        val signed = Base64.getDecoder().decode(call { adapter.signTransaction(address, Transaction.from(tx), it) } as String)

        val hash = call { adapter.signAndSendTransaction(address, Base58.encode(tx), it) }
        // The returned hash is the Base58 of the first signature, bytes 1 to 65 of the signed
        // transaction.
        assertEquals(Base58.encode(signed.copyOfRange(1, 65)), hash)
        // A JSON-object result reaches onRequestCallback as its JSON text.
        val balance = call { adapter.request(address, "getBalance", listOf(address), it) } as String
        // 5000 airdropped minus 1200 sent leaves 3800 on the sender, and the receiver holds 1200,
        // so the test expects exactly the transfer amount to move.
        assertTrue(balance, balance.contains("\"value\":3800"))
        assertTrue((call { adapter.request(address, "getBalance", listOf(to), it) } as String).contains("\"value\":1200"))
    }

    @Test
    fun nodeErrorsReachOnError() {
        val address = connect().publicAddress
        // Node JSON-RPC errors reach onError as ConnectError.Custom with the node's own code:
        // -32601 for an unknown method, -32602 for wrong params.
        val unknown = call { adapter.request(address, "getNothing", null, it) } as ConnectError.Custom
        assertEquals(-32601, unknown.code)
        assertEquals(-32602, (call { adapter.request(address, "getBalance", listOf(), it) } as ConnectError.Custom).code)
        // Unfunded: the node refuses the transfer, so no hash comes back.
        val tx = Transaction.from(transfer(address, newAddress(), 1))
        // A refused transfer keeps the node's code too, -32002 here.
        val refused = call { adapter.signAndSendTransaction(address, tx, it) } as ConnectError.Custom
        assertEquals(-32002, refused.code)
        // Unauthorized applies to requests as well as to signing.
        assertTrue(call { adapter.request(newAddress(), "getBalance", null, it) } is ConnectError.Unauthorized)
        // An unreachable node reaches onError.
        node.close()
        // Once the node is closed, both requests and sends fail as ConnectError.System.
        assertTrue(call { adapter.request(address, "getBalance", listOf(address), it) } is ConnectError.System)
        assertTrue(call { adapter.signAndSendTransaction(address, tx, it) } is ConnectError.System)
    }
}
