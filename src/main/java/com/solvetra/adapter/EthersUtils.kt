/*
 * Formats secp256k1 signatures as one 0x-prefixed hex string (r, s, then v), and hashes
 * hex-encoded messages in Ethereum's personal-message form with Keccak-256.
 */
package com.solvetra.adapter

import org.web3j.crypto.Hash
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric

object EthersUtils {
    @JvmStatic
    fun concatSig(data: Sign.SignatureData): String {
        val r = Numeric.toHexStringNoPrefixZeroPadded(Numeric.toBigInt(data.r), 64)
        val s = Numeric.toHexStringNoPrefixZeroPadded(Numeric.toBigInt(data.s), 64)
        val v = Numeric.toBigInt(data.v).toInt()

        // v is not zero-padded, so 27 becomes "1b", but a v below 16 adds only one hex digit.
        val vHex = Integer.toHexString(v)

        return Numeric.prependHexPrefix(r + s + vHex)
    }

    @JvmStatic
    fun hashPersonalMessage(data: String): ByteArray {
        val message = Numeric.hexStringToByteArray(data)
        // The length is the decoded byte count in decimal, e.g. "0xabcd" gives 2.
        val prefix = "\u0019Ethereum Signed Message:\n" + message.size
        return Hash.sha3((prefix.toByteArray() + message))
    }
}
