/*
 * Tests Eip4361Message's text form. It checks the exact layout with only the required fields and
 * with every optional field, and that parsing the text gives back an equal message. It also checks
 * the hex and Base58 encodings of the UTF-8 bytes, and that text which is not a sign-in message is
 * refused.
 */
package com.alvalix.common.eip4361

import com.alvalix.common.ConnectManager
import com.alvalix.common.model.Chain
import com.zendetor.base.model.ChainType
import org.bitcoinj.core.Base58
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.web3j.utils.Numeric

class Eip4361MessageTest {
    private val address = "0x5aAeb6053F3E94C9b9A09f33669435E7Ef1BeAed"

    @Test
    fun signInMessageIsWrittenReadBackAndEncoded() {
        // createWithRequiredParameter takes the chain from ConnectManager, so Chain ID reads 137.
        ConnectManager.setChain(Chain(137, ChainType.EVM))
        // The nonce is generated, so the expected text reads it back from the message.
        val message = Eip4361Message.createWithRequiredParameter("dapp.example", "https://dapp.example/login", address)
        val text = message.toString()

        // With no description, the address is followed by three newlines: a blank line, the empty
        // description line and another blank line.
        assertEquals(
            "dapp.example wants you to sign in with your Ethereum account:\n$address\n\n\n" +
                "URI: https://dapp.example/login\nVersion: 1\nChain ID: 137\nNonce: ${message.nonce}",
            text
        )
        // Parsing must restore every field, nonce included, for the two data class instances to be
        // equal.
        assertEquals(message, Eip4361Message.fromString(text))
        // toHex must equal the 0x-prefixed hex of the UTF-8 text, and toBase58 its Base58 form.
        assertEquals(Numeric.toHexString(text.toByteArray()), message.toHex())
        assertEquals(Base58.encode(text.toByteArray()), message.toBase58())
    }

    @Test
    fun optionalLinesRoundTripAndOtherTextIsRefused() {
        // chainId is given directly here, so no ConnectManager chain is needed.
        val message = Eip4361Message(
            host = "dapp.example", address = address, description = "Sign in to the dApp",
            uri = "https://dapp.example/login", nonce = "n0nce123", chainId = 1,
            issuedAt = "2024-01-01T00:00:00Z", expirationTime = "2024-01-02T00:00:00Z",
            notBefore = "2024-01-01T00:00:00Z", requestId = "req-1",
            resources = listOf("ipfs://bafy", "https://dapp.example/terms")
        )
        val text = message.toString()

        assertTrue(text.contains("$address\n\nSign in to the dApp\n\nURI: "))
        // Optional lines follow Nonce in a fixed order, and each resource gets its own "- " line
        // after "Resources:".
        assertTrue(
            text.endsWith(
                "Nonce: n0nce123\nIssued At: 2024-01-01T00:00:00Z\nExpiration Time: 2024-01-02T00:00:00Z\n" +
                    "Not Before: 2024-01-01T00:00:00Z\nRequest ID: req-1\nResources:\n- ipfs://bafy\n- https://dapp.example/terms"
            )
        )
        assertEquals(message, Eip4361Message.fromString(text))
        // Text not in the sign-in format throws IllegalArgumentException instead of returning a
        // message.
        assertThrows(IllegalArgumentException::class.java) { Eip4361Message.fromString("hello\nworld") }
    }
}
