// Stands in for org.p2p.solanaj.core.Account (solanaj fork, not served): an ed25519 key pair,
// from a 64-byte secret or from BIP-39 words on Solana's path m/44'/501'/index'/0' (SLIP-10).
package org.p2p.solanaj.core

import com.iwebpp.crypto.TweetNaclFast
import org.bitcoinj.crypto.MnemonicCode
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class Account(secretKey: ByteArray) {
    private val keyPair = TweetNaclFast.Signature.keyPair_fromSecretKey(secretKey)
    val publicKey = PublicKey(keyPair.publicKey)
    val secretKey: ByteArray get() = keyPair.secretKey

    companion object {
        @JvmStatic
        fun fromBip44Mnemonic(words: List<String>, index: Int): Account {
            var i = hmac("ed25519 seed".toByteArray(), MnemonicCode.toSeed(words, ""))
            for (n in intArrayOf(44, 501, index, 0)) {
                val h = n or Int.MIN_VALUE // hardened, as SLIP-10 ed25519 requires
                val data = byteArrayOf(0) + i.copyOf(32) +
                    byteArrayOf((h ushr 24).toByte(), (h ushr 16).toByte(), (h ushr 8).toByte(), h.toByte())
                i = hmac(i.copyOfRange(32, 64), data)
            }
            return Account(TweetNaclFast.Signature.keyPair_fromSeed(i.copyOf(32)).secretKey)
        }

        private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA512").run { init(SecretKeySpec(key, "HmacSHA512")); doFinal(data) }
    }
}

/**
 * Takes only raw bytes, whereas solanaj's PublicKey can also be made from a Base58 string.
 */
class PublicKey(private val bytes: ByteArray) {
    fun toByteArray() = bytes.copyOf()
    fun toBase58(): String = org.bitcoinj.core.Base58.encode(bytes)
    override fun equals(other: Any?) = other is PublicKey && bytes.contentEquals(other.bytes)
    override fun hashCode() = bytes.contentHashCode()
    override fun toString() = toBase58()
}
