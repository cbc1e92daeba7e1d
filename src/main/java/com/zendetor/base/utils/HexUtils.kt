/*
 * Hex helpers over commons-codec Hex that add or strip an optional "0x" prefix.
 */
package com.zendetor.base.utils

import org.apache.commons.codec.DecoderException
import org.apache.commons.codec.binary.Hex

object HexUtils {
    @Throws(DecoderException::class)
    fun decode(data: String): ByteArray {
        return Hex.decodeHex(data)
    }

    fun encode(bytes: ByteArray, prefix: String = ""): String {
        return prefix + String(Hex.encodeHex(bytes))
    }

    fun encodeWithPrefix(bytes: ByteArray): String {
        return encode(bytes, "0x")
    }

    /**
     * Strings accepted by isHexStr are returned unchanged, and any other string has its UTF-8
     * bytes hex-encoded behind 0x.
     */
    fun encodeWithPrefixIfNeed(str: String): String {
        if (str.isHexStr) {
            return str
        }
        return encode(str.toByteArray(), "0x")
    }

    @Throws(DecoderException::class)
    fun decodeWithPrefix(prefixTransaction: String): String {
        return String(
            decode(
                removePrefix(prefixTransaction)
            )
        )
    }

    fun removePrefix(input: String, prefix: String = "0x"): String {
        // replaceFirst with a String argument is literal, and the startsWith check means the
        // removed occurrence is the leading one.
        return if (input.startsWith(prefix)) {
            input.replaceFirst(prefix, "")
        } else {
            input
        }
    }
}
