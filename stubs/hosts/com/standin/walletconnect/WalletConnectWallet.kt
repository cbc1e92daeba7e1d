// Stands in for a WalletConnect wallet app (MetaMask, OKX, imToken, ...): pairs with the URI the
// dApp emitted for its QR code or opened by deep link, approves with its own EVM account on the
// proposed chains (or rejects), and answers requests by signing with web3j, or with a JSON-RPC error.
package com.standin.walletconnect

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.walletconnect.android.Core
import com.walletconnect.sign.client.Sign
import com.walletconnect.sign.client.SignClient
import java.math.BigInteger
import java.net.URLDecoder
import org.web3j.crypto.Credentials
import org.web3j.crypto.Hash
import org.web3j.crypto.Keys
import org.web3j.crypto.RawTransaction
import org.web3j.crypto.StructuredDataEncoder
import org.web3j.crypto.TransactionEncoder
import org.web3j.utils.Numeric

/**
 * Acts as a wallet that needs no user: the two flags decide approval. Only personal_sign,
 * eth_signTypedData_v4 and eth_sendTransaction are answered. Every approved session gets every
 * required chain with this single address.
 */
class WalletConnectWallet(private val credentials: Credentials = Credentials.create(Keys.createEcKeyPair())) :
    SignClient.WalletDelegate {

    val address: String = credentials.address

    /** false: the user turns the next proposals down; true: the user rejects every request. */
    var approveSessions = true
    var rejectRequests = false

    private val metaData = Core.Model.AppMetaData("Stand-in Wallet", "WalletConnect wallet stand-in", "https://wallet.standin.example", emptyList(), null)

    private class RpcError(val code: Int, override val message: String) : Exception(message)

    init {
        SignClient.setWalletDelegate(this)
    }

    /** link: a wc: pairing URI, or a wallet deep link carrying it as `uri=`. */
    fun open(link: String) {
        val uri = if (link.startsWith("wc:")) link else URLDecoder.decode(link.substringAfter("uri="), "UTF-8")
        SignClient.pair(Sign.Params.Pair(uri)) { throw it.throwable }
    }

    override fun onSessionProposal(sessionProposal: Sign.Model.SessionProposal) {
        if (!approveSessions) {
            SignClient.rejectSession(Sign.Params.Reject(sessionProposal.proposerPublicKey, "User rejected")) { throw it.throwable }
            return
        }
        val namespaces = sessionProposal.requiredNamespaces.mapValues { (_, proposal) ->
            val chains = proposal.chains.orEmpty()
            Sign.Model.Namespace.Session(chains, chains.map { "$it:$address" }, proposal.methods, proposal.events)
        }
        SignClient.approveSession(Sign.Params.Approve(sessionProposal.proposerPublicKey, namespaces, metaData)) { throw it.throwable }
    }

    override fun onSessionRequest(sessionRequest: Sign.Model.SessionRequest) {
        val request = sessionRequest.request
        val response = try {
            val chainId = sessionRequest.chainId!!.substringAfter(":").toLong()
            Sign.Model.JsonRpcResponse.JsonRpcResult(request.id, answer(request.method, JsonParser.parseString(request.params).asJsonArray, chainId))
        } catch (e: Exception) {
            val error = e as? RpcError ?: RpcError(-32602, "Invalid params")
            Sign.Model.JsonRpcResponse.JsonRpcError(request.id, error.code, error.message)
        }
        SignClient.respond(Sign.Params.Response(sessionRequest.topic, response)) { throw it.throwable }
    }

    private fun answer(method: String, params: JsonArray, chainId: Long): String {
        if (rejectRequests) throw RpcError(4001, "User rejected the request.")
        // eth_sendTransaction returns the hash of the signed transaction, but unlike a wallet app
        // it never broadcasts the transaction to any chain.
        return when (method) {
            "personal_sign" -> {
                val message = params[0].asString
                val bytes = if (message.startsWith("0x")) Numeric.hexStringToByteArray(message) else message.toByteArray()
                signatureHex(org.web3j.crypto.Sign.signPrefixedMessage(bytes, credentials.ecKeyPair))
            }
            "eth_signTypedData_v4" -> {
                val hash = StructuredDataEncoder(params[1].asString).hashStructuredData()
                signatureHex(org.web3j.crypto.Sign.signMessage(hash, credentials.ecKeyPair, false))
            }
            "eth_sendTransaction" -> Numeric.toHexString(Hash.sha3(signTransaction(params[0].asJsonObject, chainId)))
            else -> throw RpcError(-32601, "Method not found: $method")
        }
    }

    /** Signs the dApp's transaction object: EIP-1559 when it carries maxFeePerGas, else legacy (EIP-155). */
    private fun signTransaction(tx: JsonObject, chainId: Long): ByteArray {
        // A missing nonce, gas or fee field becomes zero, where a wallet app would look the value
        // up from the chain.
        fun quantity(key: String) =
            tx.get(key)?.asString?.removePrefix("0x")?.takeIf { it.isNotEmpty() }?.let { BigInteger(it, 16) } ?: BigInteger.ZERO
        val gas = quantity("gas").takeIf { it.signum() > 0 } ?: quantity("gasLimit")
        val to = tx.get("to")?.asString ?: ""
        val data = tx.get("data")?.asString ?: "0x"
        return if (tx.has("maxFeePerGas")) {
            val raw = RawTransaction.createTransaction(
                chainId, quantity("nonce"), gas, to, quantity("value"), data, quantity("maxPriorityFeePerGas"), quantity("maxFeePerGas")
            )
            TransactionEncoder.signMessage(raw, credentials)
        } else {
            val raw = RawTransaction.createTransaction(quantity("nonce"), quantity("gasPrice"), gas, to, quantity("value"), data)
            TransactionEncoder.signMessage(raw, chainId, credentials)
        }
    }

    private fun signatureHex(sig: org.web3j.crypto.Sign.SignatureData) = Numeric.toHexString(sig.r + sig.s + sig.v)
}
