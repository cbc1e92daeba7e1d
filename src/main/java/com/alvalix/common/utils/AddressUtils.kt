/*
 * Checks whether a string looks like an EVM address or is a valid Solana public key; the Solana
 * check is handed to solanaj's validator.
 */
package com.alvalix.common.utils

import org.p2p.solanaj.utils.PublicKeyValidator
import java.math.BigInteger
import kotlin.text.removePrefix
import kotlin.text.startsWith

object AddressUtils {
    /**
     * Accepts a lowercase "0x" prefix followed by exactly 40 characters that parse as hex.
     */
    fun isEVMAddress(address: String): Boolean {
        if (address.isEmpty()) return false
        if (!address.startsWith("0x")) return false
        val hex = address.uppercase().removePrefix("0X")
        if (hex.length != 40) return false

        try {
            // Parsed only to test the digits; the value is discarded.
            BigInteger(hex, 16)
        } catch (e: Exception) {
            return false
        }

        return true
    }

    fun isSolanaAddress(address: String): Boolean {
        return PublicKeyValidator.isValid(address)
    }
}
