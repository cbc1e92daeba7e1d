/*
 * Checks the shared message, hex, address, EVM transaction and Tron helpers, several of which read
 * the global ParticleNetwork.chainInfo. Tests set that chain wherever a result depends on it.
 * reset() puts it back to Ethereum after each test, so no test leaks its chain into the next.
 */
package com.zendetor.base

import com.alvalix.common.eip4361.Web3jSignatureVerifier
import com.alvalix.common.utils.AddressUtils
import com.solvetra.adapter.EthersUtils
import com.zendetor.base.model.EIP1559TransactionData
import com.zendetor.base.model.EVMTransactionUtil
import com.zendetor.base.model.LegacyTransactionData
import com.zendetor.base.utils.Base58Utils
import com.zendetor.base.utils.HexUtils
import com.zendetor.base.utils.MessageProcess
import com.zendetor.base.utils.toTronBase58
import com.zendetor.base.utils.toTronHex
import java.math.BigInteger
import network.particle.chains.ChainInfo
import org.apache.commons.codec.DecoderException
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.web3j.crypto.ECKeyPair
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric

@RunWith(RobolectricTestRunner::class)
class MessageAndTransactionTest {

    @After
    fun reset() {
        ParticleNetwork.chainInfo = ChainInfo.Ethereum
    }

    @Test
    fun signedMessageVerifiesOnlyForItsSigner() {
        // A fixed key makes the signature and its address repeatable.
        val keys = ECKeyPair.create(BigInteger("4c0883a69102937d6231471b5dbb6204fe5129617082792ae468d01a3f362318", 16))
        val signature = EthersUtils.concatSig(Sign.signPrefixedMessage("hello".toByteArray(), keys))
        // 132 characters is "0x" plus 65 bytes (r, s and v) at two hex digits each.
        assertEquals(132, signature.length)
        assertTrue(Web3jSignatureVerifier.verifySignature("0x" + Keys.getAddress(keys), signature, "hello"))
        // An address of twenty 0x11 bytes is not the signer, so verification fails.
        assertFalse(Web3jSignatureVerifier.verifySignature("0x" + "11".repeat(20), signature, "hello"))
        // hashPersonalMessage takes the message as hex and must equal web3j's prefixed-message
        // hash of the same bytes.
        assertArrayEquals(
            Sign.getEthereumMessageHash("hello".toByteArray()),
            EthersUtils.hashPersonalMessage(Numeric.toHexString("hello".toByteArray()))
        )
    }

    @Test
    fun messagesAreEncodedForTheCurrentChain() {
        ParticleNetwork.chainInfo = ChainInfo.Ethereum
        // On an EVM chain, plain text becomes 0x-prefixed hex of its bytes, so "hi" turns into
        // 0x6869. Text already starting with 0x is passed on unchanged.
        assertEquals("0x6869", MessageProcess.start("hi"))
        assertEquals("0xabcd", MessageProcess.start("0xabcd"))
        ParticleNetwork.chainInfo = ChainInfo.Solana
        // "hello world" contains a space, which is not a Base58 character, so it is encoded.
        assertEquals(Base58Utils.encode("hello world".toByteArray()), MessageProcess.start("hello world"))
        // Text that already reads as Base58 is passed on as it is.
        assertEquals("hi", MessageProcess.start("hi"))
    }

    @Test
    fun hexAndAddressRules() {
        // "0a1b" decodes to the bytes 10 and 27. Odd-length input such as "abc" throws
        // DecoderException.
        assertArrayEquals(byteArrayOf(10, 27), HexUtils.decode("0a1b"))
        assertThrows(DecoderException::class.java) { HexUtils.decode("abc") }
        assertEquals("hi", HexUtils.decodeWithPrefix("0x6869"))
        assertEquals("0x6869", HexUtils.encodeWithPrefixIfNeed("hi"))
        // Text already starting with 0x is returned as it is, even when it is not valid hex.
        assertEquals("0xzz", HexUtils.encodeWithPrefixIfNeed("0xzz"))

        // An EVM address needs a lowercase 0x prefix and exactly 40 hex digits. The following
        // cases fail on an uppercase X, 39 digits and a non-hex g.
        assertTrue(AddressUtils.isEVMAddress("0xdAC17F958D2ee523a2206206994597C13D831ec7"))
        assertFalse(AddressUtils.isEVMAddress("0XdAC17F958D2ee523a2206206994597C13D831ec7"))
        assertFalse(AddressUtils.isEVMAddress("0xdAC17F958D2ee523a2206206994597C13D831ec"))
        assertFalse(AddressUtils.isEVMAddress("0xgAC17F958D2ee523a2206206994597C13D831ec7"))
        // Any 32 bytes in Base58 count as a Solana address, while a 0x hex string does not.
        assertTrue(AddressUtils.isSolanaAddress(Base58Utils.encode(ByteArray(32) { it.toByte() })))
        assertFalse(AddressUtils.isSolanaAddress("0xdAC17F958D2ee523a2206206994597C13D831ec7"))
    }

    @Test
    fun evmTransactionsDecodeByType() {
        ParticleNetwork.chainInfo = ChainInfo.Ethereum
        val legacy = LegacyTransactionData("0x1", "0xa", "0xb", "0x1", "0x", "0x0", "0x5208", "0x3b9aca00")
        // Encoding and then decoding must give back an equal object for both transaction types.
        assertEquals(legacy, EVMTransactionUtil.decodeTransaction(legacy.encode()))
        val eip1559 = EIP1559TransactionData("0x1", "0xa", "0xb", maxPriorityFeePerGas = "0x1", maxFeePerGas = "0x2")
        assertEquals(eip1559, EVMTransactionUtil.decodeTransaction(eip1559.encode()))

        // A decimal type such as "2" is stored in hex form as "0x2".
        val decimal = EVMTransactionUtil.createTransactionWithJson("""{"from":"0xa","type":"2"}""")
        assertEquals("0x2", (decimal as EIP1559TransactionData).type)
        // Without a type the chain decides: EIP-1559 on Ethereum, legacy on BNB Chain.
        assertTrue(EVMTransactionUtil.createTransactionWithJson("""{"from":"0xa"}""") is EIP1559TransactionData)
        ParticleNetwork.chainInfo = ChainInfo.BNBChain
        assertTrue(EVMTransactionUtil.createTransactionWithJson("""{"from":"0xa"}""") is LegacyTransactionData)

        // Type 1 is refused in both its hex and decimal forms.
        assertThrows(RuntimeException::class.java) { EVMTransactionUtil.createTransactionWithJson("""{"type":"0x1"}""") }
        assertThrows(RuntimeException::class.java) { EVMTransactionUtil.createTransactionWithJson("""{"type":"1"}""") }
    }

    @Test
    fun tronAddressesConvertBothWaysOnATronChain() {
        val hex = "0x5a523b449890854c8fc460ab602df9f31fe4293f"
        ParticleNetwork.chainInfo = ChainInfo.Ethereum
        // Off a Tron chain, toTronBase58 returns its input unchanged.
        assertEquals(hex, hex.toTronBase58())

        ParticleNetwork.chainInfo = ChainInfo.Tron
        val base58 = hex.toTronBase58()
        assertEquals("TJCnKsPa7y5okkXvQAidZBzqx3QyQ6sxMW", base58)
        // toTronHex is lowercased before the comparison, and the round trip must give back the
        // original hex.
        assertEquals(hex, base58.toTronHex()!!.lowercase())
        // An explicit chain argument takes precedence over the global Tron chain.
        assertEquals(hex, hex.toTronBase58(ChainInfo.Ethereum))
        // A changed character breaks the checksum.
        assertNull("TJCnKsPa7y5okkXvQAidZBzqx3QyQ6sxMX".toTronHex())
    }
}
