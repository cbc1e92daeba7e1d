// Stands in for a Solana JSON-RPC node (http on 127.0.0.1): an in-memory ledger of lamport balances.
// sendTransaction takes only transactions whose signatures all verify, applies System Program
// transfers and answers the first signature (Base58); getBalance and requestAirdrop work on the same
// ledger; anything else is a JSON-RPC error.
package com.standin.solana

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.iwebpp.crypto.TweetNaclFast
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.apache.commons.codec.binary.Base64
import org.bitcoinj.core.Base58
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap

/**
 * Serves a few Solana JSON-RPC methods from a map of lamport balances held in memory. Unlike a
 * real node, it charges no fees and ignores every instruction except System Program transfers. It
 * also credits an airdrop at once, under a random signature and without any transaction.
 */
class SolanaNode : Dispatcher() {
    private class RpcError(val code: Int, message: String) : Exception(message)
    private class Reader(val b: ByteArray, var p: Int = 0) {
        fun u8() = b[p++].toInt() and 0xff
        fun take(n: Int) = b.copyOfRange(p, p + n).also { p += n }
        fun compact(): Int {
            var v = 0
            var shift = 0
            while (true) {
                val x = u8()
                v = v or ((x and 0x7f) shl shift)
                if (x and 0x80 == 0) return v
                shift += 7
            }
        }
    }

    private val server = MockWebServer().also { it.dispatcher = this }
    private val balances = ConcurrentHashMap<String, Long>()
    private val processed = ConcurrentHashMap<String, ByteArray>()
    private var slot = 0L

    /** Starts on 127.0.0.1 and returns the RPC URL. */
    fun start(): String {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return server.url("/").toString()
    }

    fun close() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val call = JsonParser.parseString(request.body.readUtf8()).asJsonObject
        val params = call.get("params")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
        val reply = JsonObject().apply { addProperty("jsonrpc", "2.0"); add("id", call.get("id")) }
        try {
            reply.add("result", answer(call.get("method").asString, params))
        } catch (e: Exception) {
            val error = e as? RpcError ?: RpcError(-32602, "Invalid params")
            reply.add("error", JsonObject().apply { addProperty("code", error.code); addProperty("message", error.message) })
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(reply.toString())
    }

    @Synchronized
    private fun answer(method: String, params: JsonArray): JsonElement = when (method) {
        "getBalance" -> JsonObject().apply {
            add("context", JsonObject().apply { addProperty("slot", slot) })
            addProperty("value", balances[params[0].asString] ?: 0L)
        }
        "requestAirdrop" -> {
            balances.merge(params[0].asString, params[1].asLong, Long::plus)
            slot++
            JsonPrimitive(Base58.encode(TweetNaclFast.randombytes(64)))
        }
        "sendTransaction" -> {
            val encoding = params.takeIf { it.size() > 1 }?.get(1)?.asJsonObject?.get("encoding")?.asString
            val text = params[0].asString
            JsonPrimitive(send(if (encoding == "base64") Base64.decodeBase64(text) else Base58.decode(text)))
        }
        else -> throw RpcError(-32601, "Method not found")
    }

    private fun send(tx: ByteArray): String {
        val r = Reader(tx)
        val signatures = List(r.compact()) { r.take(64) }
        val message = tx.copyOfRange(r.p, tx.size)
        val m = Reader(message)
        if (message[0].toInt() and 0x80 != 0) m.u8()
        val required = m.u8()
        m.take(2)
        // Only the static account keys are read: unlike a real node, addresses from v0 address
        // lookup tables are never resolved.
        val keys = List(m.compact()) { m.take(32) }
        // Unlike a validator, this skips the blockhash and never checks whether it exists or has
        // expired.
        m.take(32) // recent blockhash
        val verified = signatures.size == required && signatures.indices.all {
            TweetNaclFast.Signature(keys[it], null).detached_verify(message, signatures[it])
        }
        if (!verified) throw RpcError(-32003, "Transaction signature verification failure")
        val id = Base58.encode(signatures[0])
        if (processed.containsKey(id)) throw RpcError(-32002, "Transaction already processed")

        val moves = mutableListOf<Triple<String, String, Long>>()
        repeat(m.compact()) {
            val program = keys[m.u8()]
            val accounts = List(m.compact()) { keys[m.u8()] }
            val data = ByteBuffer.wrap(m.take(m.compact())).order(ByteOrder.LITTLE_ENDIAN)
            // System Program (all-zero key) instruction 2 is a transfer of a u64 lamport amount.
            if (program.all { it == 0.toByte() } && data.remaining() >= 12 && data.getInt() == 2) {
                moves += Triple(Base58.encode(accounts[0]), Base58.encode(accounts[1]), data.getLong())
            }
        }
        val after = HashMap(balances)
        moves.forEach { (from, to, lamports) ->
            val left = (after[from] ?: 0L) - lamports
            if (left < 0) throw RpcError(-32002, "Transaction simulation failed: insufficient lamports")
            after[from] = left
            after[to] = (after[to] ?: 0L) + lamports
        }
        balances.putAll(after)
        processed[id] = tx
        slot++
        return id
    }
}
