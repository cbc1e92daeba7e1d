/*
 * Runs each wallet call as a deep-link round trip: it builds a URL with query parameters, opens
 * it, and waits for the redirect delivered to ConnectManager.redirectCallback. connect makes a
 * fresh dApp key pair and stores it, with the returned session, in AccountDao. Every later call
 * looks that account up, encrypts its payload with the same shared box and decrypts the answer
 * with it. Results and errors go to the given PhantomServiceCallback.
 */
package com.vellenor.adapter.service

import android.content.Intent
import android.net.Uri
import com.alvalix.common.ConnectManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.iwebpp.crypto.TweetNaclFast
import com.vellenor.adapter.model.AccountDao
import com.vellenor.adapter.model.PhantomAccount
import com.vellenor.adapter.tools.TweetNacl
import com.zendetor.base.utils.Base58Utils

interface PhantomServiceCallback<T> {
    fun success(output: T)
    fun failure(errMsg: PhantomServiceError)
}

/**
 * code is the wallet's errorCode, 4100 for an unknown account, or -32603 for anything else.
 */
data class PhantomServiceError(val code: Int, val message: String)

data class ConnectOutput(val publicKey: String)
class DisConnectOutput
data class SignMessageOutput(val signature: String)
data class SignTransactionOutput(val transaction: String)
data class SignAllTransactionsOutput(val transactions: List<String>)
data class SignAndSendTransactionOutput(val signature: String)

/**
 * Talks to the Phantom app through its universal links; the answer comes back on REDIRECT_LINK
 * (RedirectActivity), its data encrypted with the box shared between the dApp and wallet keys.
 */
object PhantomConnectService {
    const val REDIRECT_LINK = "vellenorconnect://phantom"
    private const val BASE_URL = "https://phantom.app/ul/v1/"
    private val gson = Gson()

    fun connect(callback: PhantomServiceCallback<ConnectOutput>) {
        val keyPair = TweetNacl.generateKeyPair()
        // Chain id 102 selects testnet and 103 selects devnet; any other id is sent as
        // mainnet-beta.
        val cluster = when (ConnectManager.chainId) {
            102L -> "testnet"
            103L -> "devnet"
            else -> "mainnet-beta"
        }
        val params = mapOf(
            "app_url" to (ConnectManager.dAppData?.url ?: ""),
            "dapp_encryption_public_key" to keyPair.publicKey,
            "cluster" to cluster,
            "redirect_link" to REDIRECT_LINK
        )
        open("connect", params, callback) { uri ->
            val phantomKey = uri.getQueryParameter("phantom_encryption_public_key")!!
            val data = decrypt(uri, TweetNacl.getSharedBox(phantomKey, keyPair.secretKey))
            val publicKey = data.get("public_key").asString
            // Saved before success is reported, so signed can find the session and keys as soon as
            // the caller has the key.
            AccountDao.save(PhantomAccount(publicKey, data.get("session").asString, phantomKey, keyPair.publicKey, keyPair.secretKey))
            ConnectOutput(publicKey)
        }
    }

    fun disconnect(publicAddress: String, callback: PhantomServiceCallback<DisConnectOutput>) {
        signed("disconnect", publicAddress, mapOf(), callback) {
            // The stored account is dropped only when the wallet answers without an error.
            AccountDao.remove(publicAddress)
            DisConnectOutput()
        }
    }

    fun signMessage(publicAddress: String, message: String, callback: PhantomServiceCallback<SignMessageOutput>) {
        signed("signMessage", publicAddress, mapOf("message" to message, "display" to "utf8"), callback) {
            SignMessageOutput(it.get("signature").asString)
        }
    }

    fun signTransaction(publicAddress: String, transaction: String, callback: PhantomServiceCallback<SignTransactionOutput>) {
        signed("signTransaction", publicAddress, mapOf("transaction" to transaction), callback) {
            SignTransactionOutput(it.get("transaction").asString)
        }
    }

    /**
     * Sends the method name signAllTransactions, with the list placed in the JSON payload as an
     * array.
     */
    fun signAllTransaction(publicAddress: String, transactions: List<String>, callback: PhantomServiceCallback<SignAllTransactionsOutput>) {
        signed("signAllTransactions", publicAddress, mapOf("transactions" to transactions), callback) {
            SignAllTransactionsOutput(it.getAsJsonArray("transactions").map { tx -> tx.asString })
        }
    }

    fun signAndSendTransaction(publicAddress: String, transaction: String, callback: PhantomServiceCallback<SignAndSendTransactionOutput>) {
        signed("signAndSendTransaction", publicAddress, mapOf("transaction" to transaction), callback) {
            SignAndSendTransactionOutput(it.get("signature").asString)
        }
    }

    /** Sends the payload with the account's session, encrypted with the box shared at connect. */
    private fun <T> signed(
        method: String,
        publicAddress: String,
        payload: Map<String, Any>,
        callback: PhantomServiceCallback<T>,
        onData: (JsonObject) -> T
    ) {
        // Without a stored account nothing is opened, and failure 4100 comes back at once on the
        // calling thread.
        val account = AccountDao.getAccount(publicAddress)
            ?: return callback.failure(PhantomServiceError(4100, "Unauthorized"))
        val box = TweetNacl.getSharedBox(account.phantomEncryptionPublicKey, account.dappSecretKey)
        val nonce = TweetNacl.getNonce()
        // The stored session is added last, so it replaces any session key already in payload.
        val body = gson.toJson(payload + ("session" to account.session)).toByteArray()
        val params = mapOf(
            "dapp_encryption_public_key" to account.dappPublicKey,
            "nonce" to nonce,
            "redirect_link" to REDIRECT_LINK,
            "payload" to Base58Utils.encode(box.box(body, Base58Utils.decode(nonce)))
        )
        // An answer with no data parameter gives onData an empty object, which suits disconnect; a
        // handler that reads a field from that object throws, and open reports -32603.
        open(method, params, callback) { uri -> onData(if (uri.getQueryParameter("data") == null) JsonObject() else decrypt(uri, box)) }
    }

    /**
     * Both data and nonce must be present; a missing one, or a failed box.open, throws, and open
     * reports it as -32603.
     */
    private fun decrypt(uri: Uri, box: TweetNaclFast.SecretBox): JsonObject {
        val data = box.open(
            Base58Utils.decode(uri.getQueryParameter("data")!!),
            Base58Utils.decode(uri.getQueryParameter("nonce")!!)
        ) ?: throw IllegalStateException("undecryptable answer")
        return gson.fromJson(String(data), JsonObject::class.java)
    }

    /** Opens the wallet's link for [method]; its answer or error code reaches [callback] once. */
    private fun <T> open(method: String, params: Map<String, String>, callback: PhantomServiceCallback<T>, onAnswer: (Uri) -> T) {
        // Set before the link opens, so an immediate redirect finds it. Only one call can wait at
        // a time: a new call replaces this handler, and the earlier callback then never fires.
        ConnectManager.redirectCallback = { uri ->
            val code = uri?.getQueryParameter("errorCode")
            when {
                uri == null -> callback.failure(PhantomServiceError(-32603, "No answer"))
                // The wallet's errorCode and errorMessage pass through unchanged; a missing
                // message becomes an empty one.
                code != null -> callback.failure(PhantomServiceError(code.toInt(), uri.getQueryParameter("errorMessage") ?: ""))
                else -> runCatching { onAnswer(uri) }.fold(
                    { callback.success(it) },
                    { callback.failure(PhantomServiceError(-32603, it.message ?: it.toString())) }
                )
            }
        }
        val builder = Uri.parse(BASE_URL + method).buildUpon()
        params.forEach { (k, v) -> builder.appendQueryParameter(k, v) }
        // FLAG_ACTIVITY_NEW_TASK is needed because ConnectManager.context is normally the
        // application context, not an Activity.
        ConnectManager.context.startActivity(Intent(Intent.ACTION_VIEW, builder.build()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
