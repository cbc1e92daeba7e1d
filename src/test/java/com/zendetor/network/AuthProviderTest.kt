/*
 * Sends JSON-RPC style calls through AuthProvider.request to a fresh in-process SignInService on
 * Ethereum and checks each answer cryptographically. Before each test, logIn signs in by email
 * through the page and keeps the user's EVM address. request() passes its params as a Gson JSON
 * array and, unless page is false, browses so that answers waiting on the page arrive. Signatures
 * are checked by recovering or verifying the signer against that address.
 */
package com.zendetor.network

import com.alvalix.common.eip4361.Web3jSignatureVerifier
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.standin.auth.SignInService
import com.zendetor.base.ParticleNetwork
import com.zendetor.base.model.ChainType
import com.zendetor.base.model.LoginType
import com.zendetor.base.model.UserInfo
import com.zendetor.network.ParticleNetworkAuth.login
import com.zendetor.network.WebSignIn.TYPED
import com.zendetor.network.WebSignIn.signer
import network.particle.chains.ChainInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.web3j.crypto.Hash
import org.web3j.crypto.SignedRawTransaction
import org.web3j.crypto.StructuredDataEncoder
import org.web3j.crypto.TransactionDecoder

@RunWith(RobolectricTestRunner::class)
class AuthProviderTest {
    private lateinit var svc: SignInService
    private lateinit var address: String

    @Before
    fun logIn() {
        svc = WebSignIn.start(ChainInfo.Ethereum)
        val login = WebResult<UserInfo>()
        ParticleNetwork.login(LoginType.EMAIL, "ada@mail.example", loginCallback = login)
        // The login callback fires only once the page is browsed; out!! fails here if it did not.
        svc.browse()
        address = login.out!!.getWallet(ChainType.EVM)!!.publicAddress
    }

    private fun request(method: String, vararg params: Any, page: Boolean = true): String {
        val result = WebResult<String>()
        AuthProvider.request(method, Gson().toJson(params), result)
        if (page) svc.browse()
        // out is null when the callback got a failure, so such a test fails here rather than at
        // its assert.
        return result.out!!
    }

    @Test
    fun personalSignIsVerifiedAgainstTheMessage() {
        assertTrue(Web3jSignatureVerifier.verifySignature(address, request("personal_sign", "0x68656c6c6f", address), "hello"))
    }

    @Test
    fun typedDataIsSignedUnderTheHashOfItsVersion() {
        val v1 = """[{"type":"string","name":"m","value":"hi"},{"type":"uint32","name":"n","value":"42"}]"""
        // Legacy v1 hash: keccak of the concatenated type-and-name strings (string m, uint32 n),
        // joined with keccak of the packed values (hi, then 42 as the four bytes 00 00 00 2a),
        // hashed once more.
        val v1Hash = Hash.sha3(Hash.sha3("string muint32 n".toByteArray()) + Hash.sha3("hi".toByteArray() + byteArrayOf(0, 0, 0, 42)))
        assertEquals(address, signer(v1Hash, request("eth_signTypedData_v1", address, v1)))
        // TYPED has no arrays or nested structs, so v3 and v4 share one EIP-712 hash.
        val hash = StructuredDataEncoder(TYPED).hashStructuredData()
        assertEquals(address, signer(hash, request("eth_signTypedData_v3", address, TYPED)))
        // v4 takes the typed data as a JSON object too
        assertEquals(address, signer(hash, request("eth_signTypedData_v4", address, JsonParser.parseString(TYPED))))
    }

    @Test
    fun sendTransactionGetsTheCurrentChainIdAndAnswersItsHash() {
        // The request has no chainId; the signed raw transaction is expected to carry chain 1, the
        // current Ethereum chain.
        val tx = mapOf("from" to address, "to" to "0x000000000000000000000000000000000000dead", "value" to "0x1",
            "gas" to "0x5208", "gasPrice" to "0x3b9aca00", "data" to "0x")
        val hash = request("eth_sendTransaction", tx)
        val sent = svc.sent.single()
        assertEquals(hash, sent.id)
        assertEquals(1L, (TransactionDecoder.decode(sent.raw) as SignedRawTransaction).chainId)
    }

    @Test
    fun chainIdAndAccountsAnswerWithoutAPage() {
        assertEquals("0x1", request("eth_chainId", page = false))
        assertEquals(listOf(address), Gson().fromJson(request("eth_accounts", page = false), List::class.java))
    }
}
