/*
 * Converts between bytes and Base58 text with bitcoinj, with no checksum added or checked.
 */
package com.zendetor.base.utils

import org.bitcoinj.core.Base58

/**
 * decode throws on characters outside the Base58 alphabet.
 */
object Base58Utils {
    fun encode(bytes: ByteArray): String = Base58.encode(bytes)

    fun decode(data: String): ByteArray = Base58.decode(data)
}
