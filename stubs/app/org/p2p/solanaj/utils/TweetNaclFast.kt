// Stands in for org.p2p.solanaj.utils.TweetNaclFast (solanaj fork, not served): ed25519 signatures,
// handed on to tweetnacl-java.
package org.p2p.solanaj.utils

object TweetNaclFast {
    class Signature(publicKey: ByteArray, secretKey: ByteArray) {
        private val signature = com.iwebpp.crypto.TweetNaclFast.Signature(publicKey, secretKey)
        fun detached(message: ByteArray): ByteArray = signature.detached(message)
        fun detached_verify(message: ByteArray, sig: ByteArray): Boolean = signature.detached_verify(message, sig)
    }
}
