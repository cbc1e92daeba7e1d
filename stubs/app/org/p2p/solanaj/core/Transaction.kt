// Stands in for org.p2p.solanaj.core.Transaction (solanaj fork, not served): Solana's wire format,
// compact-u16 signature count + 64-byte signatures, then the (legacy or versioned) message.
package org.p2p.solanaj.core

import com.iwebpp.crypto.TweetNaclFast
import java.io.ByteArrayOutputStream

/**
 * Made only from wire bytes through from(), with no way to add instructions or set a blockhash,
 * unlike solanaj's Transaction, which is built with addInstruction and setRecentBlockHash before
 * it is signed.
 */
class Transaction private constructor(
    private val signatures: MutableList<ByteArray>,
    private val message: ByteArray
) : SolanaTransaction() {

    /** The first header byte counts the signers, whose keys lead the account keys. */
    private val signers: List<PublicKey> by lazy {
        var p = if (message[0].toInt() and 0x80 != 0) 1 else 0
        val required = message[p].toInt() and 0xff
        p += 3
        val (count, len) = readCompactU16(message, p)
        p += len
        List(minOf(required, count)) { PublicKey(message.copyOfRange(p + it * 32, p + it * 32 + 32)) }
    }

    /** Signs with this account alone: the other signatures are cleared. */
    override fun sign(account: Account) {
        signatures.replaceAll { ByteArray(64) }
        partialSign(account)
    }

    /** Puts this account's signature at its signer index, keeping the others. */
    override fun partialSign(account: Account) {
        val index = signers.indexOf(account.publicKey)
        require(index >= 0) { "unknown signer ${account.publicKey}" }
        signatures[index] = TweetNaclFast.Signature(null, account.secretKey).detached(message)
    }

    override fun serialize(): ByteArray = ByteArrayOutputStream().apply {
        var n = signatures.size
        while (true) {
            val b = n and 0x7f
            n = n ushr 7
            if (n == 0) { write(b); break } else write(b or 0x80)
        }
        signatures.forEach { write(it) }
        write(message)
    }.toByteArray()

    companion object {
        @JvmStatic
        fun from(bytes: ByteArray): Transaction {
            val (count, len) = readCompactU16(bytes, 0)
            val sigs = MutableList(count) { bytes.copyOfRange(len + it * 64, len + it * 64 + 64) }
            return Transaction(sigs, bytes.copyOfRange(len + count * 64, bytes.size))
        }

        private fun readCompactU16(b: ByteArray, at: Int): Pair<Int, Int> {
            var value = 0
            var i = 0
            while (true) {
                val byte = b[at + i].toInt() and 0xff
                value = value or ((byte and 0x7f) shl (7 * i))
                i++
                if (byte and 0x80 == 0) return value to i
            }
        }
    }
}
