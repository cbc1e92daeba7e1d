// Stands in for org.p2p.solanaj.utils.crypto.Base58Utils (solanaj fork, not served): bitcoinj's Base58.
package org.p2p.solanaj.utils.crypto

import org.bitcoinj.core.Base58

object Base58Utils {
    fun encode(data: ByteArray): String = Base58.encode(data)
    fun decode(data: String): ByteArray = Base58.decode(data)
}
