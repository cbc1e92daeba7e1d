// Stands in for org.p2p.solanaj.utils.PublicKeyValidator (solanaj fork, not served).
package org.p2p.solanaj.utils

import org.bitcoinj.core.Base58

object PublicKeyValidator {
    /** A Solana address is the Base58 text of a 32-byte public key. */
    fun isValid(address: String): Boolean =
        runCatching { Base58.decode(address).size == 32 }.getOrDefault(false)
}
