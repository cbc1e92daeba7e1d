// Stands in for the Phantom wallet app (a phone app, can't run here): answers the universal links the
// SDK opens (https://phantom.app/ul/v1/<method>) as its deep-link protocol does: decrypts the payload
// with its box key, checks the session, signs with its own ed25519 key, encrypts the answer for the
// dApp and gives back the redirect URI (or one with errorCode/errorMessage when the user rejects).
package com.standin.phantom

import android.net.Uri
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.iwebpp.crypto.TweetNaclFast
import org.bitcoinj.core.Base58
import org.p2p.solanaj.core.Account
import org.p2p.solanaj.core.Transaction

/**
 * Answers Phantom deep links the way the wallet would, but with no user screen: a rejectCode
 * passed by the caller plays the user declining, and the keys are new for each instance, so the
 * sessions and the account last only as long as the object. signAndSendTransaction only signs and
 * returns the fee payer's signature; unlike Phantom, it never submits the transaction to a
 * cluster.
 */
class PhantomApp {
    private val boxKeys = TweetNaclFast.Box.keyPair()
    val account = Account(TweetNaclFast.Signature.keyPair().secretKey)
    private val sessions = mutableSetOf<String>()

    /** The redirect URI answering [link]; with [rejectCode] the user declined. */
    fun answer(link: Uri, rejectCode: Int? = null): Uri {
        val redirect = Uri.parse(link.getQueryParameter("redirect_link")).buildUpon()
        if (rejectCode != null) return error(redirect, rejectCode, "User rejected the request.")
        val box = TweetNaclFast.Box(Base58.decode(link.getQueryParameter("dapp_encryption_public_key")), boxKeys.secretKey)
        val method = link.lastPathSegment
        val request = if (method == "connect") JsonObject() else JsonParser.parseString(String(box.open(
            Base58.decode(link.getQueryParameter("payload")), Base58.decode(link.getQueryParameter("nonce"))
        ))).asJsonObject
        if (method != "connect" && request["session"].asString !in sessions) return error(redirect, 4100, "Unauthorized")
        val data = JsonObject()
        when (method) {
            "connect" -> {
                val session = Base58.encode(TweetNaclFast.randombytes(32))
                sessions += session
                data.addProperty("public_key", account.publicKey.toBase58())
                data.addProperty("session", session)
                redirect.appendQueryParameter("phantom_encryption_public_key", Base58.encode(boxKeys.publicKey))
            }
            "disconnect" -> sessions -= request["session"].asString
            "signMessage" -> data.addProperty("signature", Base58.encode(
                TweetNaclFast.Signature(null, account.secretKey).detached(Base58.decode(request["message"].asString))
            ))
            "signTransaction" -> data.addProperty("transaction", Base58.encode(sign(request["transaction"].asString)))
            "signAllTransactions" -> data.add("transactions", JsonArray().apply {
                request["transactions"].asJsonArray.forEach { add(Base58.encode(sign(it.asString))) }
            })
            // The fee payer's signature (first, after the one-byte count) names the sent transaction.
            "signAndSendTransaction" -> data.addProperty("signature", Base58.encode(sign(request["transaction"].asString).copyOfRange(1, 65)))
            else -> return error(redirect, -32601, "Method not found")
        }
        if (data.size() > 0) {
            val nonce = TweetNaclFast.randombytes(24)
            redirect.appendQueryParameter("nonce", Base58.encode(nonce))
                .appendQueryParameter("data", Base58.encode(box.box(data.toString().toByteArray(), nonce)))
        }
        return redirect.build()
    }

    private fun sign(tx: String): ByteArray = Transaction.from(Base58.decode(tx)).apply { partialSign(account) }.serialize()

    private fun error(redirect: Uri.Builder, code: Int, message: String): Uri =
        redirect.appendQueryParameter("errorCode", "$code").appendQueryParameter("errorMessage", message).build()
}
