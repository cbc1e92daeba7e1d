// Stands in for the sign-in service of the web sign-in adapter: its auth-session, fast log-out, user
// simple info and RPC endpoints (a small in-memory JSON-RPC, evm-chain and solana paths), reached at the
// fixed https hosts through TlsStandIn; and its web page: page() reads the session of the URI the app
// opened and logs in (a user with an EVM and a Solana key of its own), creates a wallet, logs out, shows
// the security page, or signs with the user's keys (web3j; ed25519), answering the redirect URI.
// browse() plays the browser under Robolectric: it runs the WebActivity the app started and delivers the
// redirect of the page that activity opens.
package com.standin.auth

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.iwebpp.crypto.TweetNaclFast
import com.standin.tls.TlsStandIn
import com.standin.tls.TlsStandIn.json
import com.zendetor.network.controller.WebActivity
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.MockResponse
import org.apache.commons.codec.binary.Base64
import org.bitcoinj.core.Base58
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.web3j.crypto.Credentials
import org.web3j.crypto.Hash
import org.web3j.crypto.Keys
import org.web3j.crypto.RawTransaction
import org.web3j.crypto.Sign
import org.web3j.crypto.StructuredDataEncoder
import org.web3j.crypto.TransactionEncoder
import org.web3j.utils.Numeric
import java.math.BigInteger
import java.net.URLEncoder
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class SignInService {
    class PageError(message: String, val code: Int) : Exception(message)

    class User {
        val uuid = UUID.randomUUID().toString()
        val evm = Keys.createEcKeyPair()!!
        val sol = TweetNaclFast.Signature.keyPair()!!
        val evmAddress = "0x" + Keys.getAddress(evm)
        val solAddress: String = Base58.encode(sol.publicKey)
        val chains = linkedSetOf<String>()
        fun ed25519(m: ByteArray): ByteArray = TweetNaclFast.Signature(sol.publicKey, sol.secretKey).detached(m)
    }

    /** One sent transaction: evm or solana, sender, hash or signature, signed transaction (hex; Base58). */
    data class Sent(val evm: Boolean, val from: String, val id: String, val raw: String)

    private val gson = Gson()
    private val sessions = ConcurrentHashMap<String, String>()
    private val users = ConcurrentHashMap<String, User>()
    private val tokens = ConcurrentHashMap<String, User>()
    val sent = CopyOnWriteArrayList<Sent>()

    /** The session data of each page opened, in order. */
    val pages = CopyOnWriteArrayList<JsonObject>()

    init {
        TlsStandIn.handle("api.service.example", "/auth-sessions") { c ->
            if (c.request.getHeader("Authorization")?.startsWith("Basic ") != true) return@handle json("{}", 401)
            val key = UUID.randomUUID().toString()
            sessions[key] = JsonParser.parseString(c.body).asJsonObject["data"].asString
            json(gson.toJson(mapOf("key" to key)))
        }
        TlsStandIn.handle("api.service.example", "/apps/") { c ->
            if (tokens[c.url.queryParameter("token")] == null) json("""{"message":"invalid token"}""", 401)
            else json(gson.toJson(mapOf("security_account" to SECURITY)))
        }
        TlsStandIn.handle("api.wallet-auth.example", "/fast_logout") { c ->
            val token = JsonParser.parseString(c.body).asJsonObject.str("token")
            json(gson.toJson(mapOf("success" to (tokens.remove(token) != null))))
        }
        TlsStandIn.handle("rpc.walletsdk.example", "/evm-chain") { rpc(it.body, true) }
        TlsStandIn.handle("rpc.walletsdk.example", "/solana") { rpc(it.body, false) }
    }

    fun user(token: String): User? = tokens[token]

    /** The page at uri (as the app opened it): returns the redirect URI with its data or error. */
    fun page(uri: String): String {
        val url = uri.toHttpUrl()
        val path = url.encodedPath.trim('/')
        val raw = sessions.remove(url.queryParameter("params")?.removePrefix("session_key_"))
            ?: throw PageError("no session", 404)
        // The data ends with the app's secret key after the JSON.
        val s = JsonParser.parseString(raw.substring(0, raw.lastIndexOf('}') + 1)).asJsonObject.also { pages += it }
        val flow = if (path.endsWith("sign")) "sign" else path.substringAfterLast('/')
        val answer = try {
            "data=" + enc(answer(path, s))
        } catch (e: PageError) {
            "error=" + enc(gson.toJson(mapOf("message" to e.message, "code" to e.code)))
        }
        return "${s.str("redirect_uri")}/$flow?$answer"
    }

    private fun answer(path: String, s: JsonObject): String = when (path) {
        "login" -> {
            val user = users.getOrPut(s.str("account") ?: "") { User() }
            user.chains += chainOf(s)
            val token = UUID.randomUUID().toString()
            tokens[token] = user
            userInfo(user, token)
        }
        "wallet" -> auth(s).also { it.chains += chainOf(s) }.let { userInfo(it, s.str("token")!!) }
        "logout" -> { tokens.remove(s.str("token")); "" }
        "account/security" -> { auth(s); gson.toJson(SECURITY) }
        "evm-chain/sign" -> signEvm(auth(s), s)
        "solana/sign" -> signSolana(auth(s), s)
        else -> throw PageError("no page $path", 404)
    }

    private fun auth(s: JsonObject) = tokens[s.str("token")] ?: throw PageError("invalid token", 10005)

    private fun chainOf(s: JsonObject) = if (s.str("chain_name").equals("solana", true)) "solana" else "evm_chain"

    private fun userInfo(u: User, token: String) = gson.toJson(mapOf(
        "uuid" to u.uuid, "token" to token, "security_account" to SECURITY,
        "wallets" to u.chains.map {
            mapOf("chain_name" to it, "public_address" to (if (it == "solana") u.solAddress else u.evmAddress), "uuid" to u.uuid)
        }
    ))

    private fun signEvm(u: User, s: JsonObject): String {
        val message = s.str("message")!!
        return when (val method = s.str("method")) {
            "personal_sign", "personal_sign_uniq" -> hex(Sign.signPrefixedMessage(bytes(message), u.evm))
            "eth_signTypedData_v1" -> hex(Sign.signMessage(v1Hash(String(bytes(message))), u.evm, false))
            "eth_signTypedData_v3", "eth_signTypedData_v4", "eth_signTypedData_v4_uniq" ->
                hex(Sign.signMessage(StructuredDataEncoder(String(bytes(message))).hashStructuredData(), u.evm, false))
            "eth_sendTransaction" -> sendEvm(u, JsonParser.parseString(String(bytes(message))).asJsonObject, s)
            else -> throw PageError("unsupported method $method", 10003)
        }
    }

    /**
     * Signs but never broadcasts, unlike eth_sendTransaction, which submits to the chain: the
     * transaction is only added to sent. A missing nonce is the count of this user's earlier EVM
     * sends on any chain, whereas a node counts only that chain's transactions from the sender.
     */
    private fun sendEvm(u: User, tx: JsonObject, s: JsonObject): String {
        fun big(k: String) = tx[k]?.takeUnless { it.isJsonNull }?.let(::num)
        val chainId = (big("chainId") ?: num(s["chain_id"])).toLong()
        val nonce = big("nonce") ?: sent.count { it.from == u.evmAddress }.toBigInteger()
        val gas = big("gasLimit") ?: big("gas") ?: BigInteger.valueOf(21000)
        val to = tx.str("to")
        val value = big("value") ?: BigInteger.ZERO
        val data = tx.str("data") ?: "0x"
        val raw = big("maxFeePerGas")?.let {
            RawTransaction.createTransaction(chainId, nonce, gas, to, value, data, big("maxPriorityFeePerGas") ?: BigInteger.ZERO, it)
        } ?: RawTransaction.createTransaction(nonce, big("gasPrice") ?: BigInteger.ZERO, gas, to, value, data)
        val signed = TransactionEncoder.signMessage(raw, chainId, Credentials.create(u.evm))
        val hash = Numeric.toHexString(Hash.sha3(signed))
        sent += Sent(true, u.evmAddress, hash, Numeric.toHexString(signed))
        return hash
    }

    /** Legacy typed data (v1): keccak(keccak(packed "type name"s) ++ keccak(packed values)). */
    private fun v1Hash(json: String): ByteArray {
        val items = JsonParser.parseString(json).asJsonArray.map { it.asJsonObject }
        val schema = items.fold(ByteArray(0)) { a, i -> a + "${i.str("type")} ${i.str("name")}".toByteArray() }
        val values = items.fold(ByteArray(0)) { a, i -> a + packed(i.str("type")!!, i["value"]) }
        return Hash.sha3(Hash.sha3(schema) + Hash.sha3(values))
    }

    private fun packed(type: String, v: JsonElement): ByteArray = when {
        type == "string" -> v.asString.toByteArray()
        type == "bool" -> byteArrayOf(if (v.asBoolean) 1 else 0)
        type == "address" -> Numeric.toBytesPadded(Numeric.toBigInt(v.asString), 20)
        type == "bytes" -> bytes(v.asString)
        type.matches(Regex("u?int\\d*")) -> Numeric.toBytesPadded(num(v), type.filter(Char::isDigit).ifEmpty { "256" }.toInt() / 8)
        else -> throw PageError("unsupported type $type", 10003)
    }

    private fun signSolana(u: User, s: JsonObject): String {
        val message = s.str("message")!!
        // Unlike the Solana wallet method of that name, signAndSendTransaction submits nothing to
        // a cluster: it records the signed transaction in sent and returns its first signature,
        // which Solana uses as the transaction id.
        return when (val method = s.str("method")) {
            "signMessage" -> Base64.encodeBase64String(u.ed25519(Base58.decode(message)))
            "signTransaction" -> Base58.encode(signTx(u, Base58.decode(message)))
            "signAllTransactions" ->
                gson.toJson(JsonParser.parseString(message).asJsonArray.map { Base58.encode(signTx(u, Base58.decode(it.asString))) })
            "signAndSendTransaction" -> signTx(u, Base58.decode(message)).let { tx ->
                Base58.encode(tx.copyOfRange(1, 65)).also { sent += Sent(false, u.solAddress, it, Base58.encode(tx)) }
            }
            else -> throw PageError("unsupported method $method", 10003)
        }
    }

    /** Signs a wire-format transaction in the slot of the user's key among its required signers. */
    private fun signTx(u: User, tx: ByteArray): ByteArray {
        var p = 0
        fun compact(): Int {
            var v = 0
            var shift = 0
            while (true) {
                val b = tx[p++].toInt() and 0xff
                v = v or ((b and 0x7f) shl shift)
                if (b and 0x80 == 0) return v
                shift += 7
            }
        }
        val sigStart = compact().let { n -> p.also { p += 64 * n } }
        val message = tx.copyOfRange(p, tx.size)
        val required = tx[p].toInt() and 0xff
        p += 3
        val keys = compact()
        val index = (0 until minOf(keys, required)).firstOrNull {
            tx.copyOfRange(p + 32 * it, p + 32 * it + 32).contentEquals(u.sol.publicKey)
        } ?: throw PageError("the wallet is not a signer of the transaction", 10004)
        return tx.copyOf().also { u.ed25519(message).copyInto(it, sigStart + 64 * index) }
    }

    /**
     * Every answer comes from the sent list, not from a chain. eth_blockNumber is the count of EVM
     * sends over all chains, starting at 0x0. eth_getTransactionCount ignores both the block tag
     * and the chain, which a node takes into account. Solana's getTransactionCount counts only
     * sends recorded here, whereas a cluster counts every transaction it has processed. Any other
     * method gets -32601.
     */
    private fun rpc(body: String, evm: Boolean): MockResponse {
        val call = JsonParser.parseString(body).asJsonObject
        val params = call["params"]?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
        val reply = JsonObject().apply { addProperty("jsonrpc", "2.0"); add("id", call["id"]) }
        val ledger = sent.filter { it.evm == evm }
        val from = params.firstOrNull()?.takeIf { it.isJsonPrimitive }?.asString
        when (if (evm) "evm:" + call.str("method") else call.str("method")) {
            "evm:eth_blockNumber" -> reply.addProperty("result", "0x" + ledger.size.toString(16))
            "evm:eth_getTransactionCount" -> if (from == null) reply.add("error", rpcError(-32602, "Invalid params"))
                else reply.addProperty("result", "0x" + ledger.count { it.from.equals(from, true) }.toString(16))
            "getTransactionCount" -> reply.addProperty("result", ledger.size)
            else -> reply.add("error", rpcError(-32601, "Method not found"))
        }
        return json(reply.toString())
    }

    private fun rpcError(code: Int, message: String) = JsonObject().apply { addProperty("code", code); addProperty("message", message) }

    /**
     * Plays the browser: starts the WebActivity the app asked for, waits for the page it opens and
     * delivers the page's redirect to it, or with close returns to it without one. Returns the page
     * URI, or null when none was opened.
     */
    fun browse(close: Boolean = false): String? {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val web = Robolectric.buildActivity(WebActivity::class.java, app.nextStartedActivity ?: return null).setup()
        val opened = idleUntil { app.nextStartedActivity }?.dataString ?: return null
        web.pause().stop()
        if (close) web.restart().resume().also { idleUntil<Any>(400) { null } }
        else web.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(page(opened))))
        return opened
    }

    companion object {
        val SECURITY = mapOf("has_set_payment_password" to false, "has_set_master_password" to false)

        /** Runs the main looper until check gives a value or timeoutMs passes. */
        fun <T> idleUntil(timeoutMs: Long = 10_000, check: () -> T?): T? {
            val end = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                check()?.let { return it }
                Thread.sleep(5)
            }
            return null
        }

        private fun JsonObject.str(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asString

        private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

        private fun hex(d: Sign.SignatureData) = Numeric.toHexString(d.r + d.s + d.v)

        private fun bytes(m: String): ByteArray =
            if (m.matches(Regex("0x([0-9a-fA-F]{2})*"))) Numeric.hexStringToByteArray(m) else m.toByteArray()

        private fun num(e: JsonElement): BigInteger {
            val p = e.asJsonPrimitive
            return if (p.isNumber) p.asBigInteger else if (p.asString.startsWith("0x")) Numeric.toBigInt(p.asString) else p.asString.toBigInteger()
        }
    }
}
