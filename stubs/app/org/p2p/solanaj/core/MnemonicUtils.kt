// Stands in for org.p2p.solanaj.core.MnemonicUtils (solanaj fork, not served): fresh BIP-39 words.
package org.p2p.solanaj.core

import org.bitcoinj.crypto.MnemonicCode
import java.security.SecureRandom

object MnemonicUtils {
    /** 12 words from 128 bits of fresh entropy. */
    fun generateMnemonic(): List<String> =
        MnemonicCode.INSTANCE.toMnemonic(ByteArray(16).also { SecureRandom().nextBytes(it) })
}
