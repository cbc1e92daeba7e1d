/*
 * Normalises a message by chain type. On EVM chains, 0x-prefixed hex is returned unchanged and
 * anything else is hex-encoded. On other chains, input that Base58Utils can decode is returned as
 * it is, and the rest is Base58-encoded.
 */
package com.zendetor.base.utils

import com.zendetor.base.ParticleNetwork
import kotlin.jvm.JvmStatic

object MessageProcess {
    @JvmStatic
    fun start(message: String): String {
        var messageResolve = message
        if (ParticleNetwork.isEvmChain()) {
            if (!isHexadecimal(messageResolve)) {
                messageResolve = encode(messageResolve)
            }
        } else {
            if (isBase58(messageResolve)) {
                return messageResolve
            } else
                messageResolve = Base58Utils.encode(messageResolve.toByteArray())
        }
        return messageResolve
    }

    private fun isHexadecimal(input: String): Boolean {
        val regex = Regex("[0-9A-Fa-f]+")
        // Requires the 0x prefix and at least one hex digit after it, so "0x" alone or a bare
        // "abcd" gets re-encoded; "abcd" becomes "0x61626364".
        return if (input.isNotEmpty() && input.startsWith("0x")) regex.matches(input.substring(2)) else false
    }

    private fun encode(message: String): String {
        return if (ParticleNetwork.isEvmChain()) {
            HexUtils.encodeWithPrefix(message.toByteArray())
        } else {
            Base58Utils.encode(message.toByteArray())
        }
    }

    private fun isBase58(input: String): Boolean {
        // Any exception from decoding is taken to mean the text is not Base58.
        return try {
            Base58Utils.decode(input)
            true
        } catch (e: Exception) {
            false
        }
    }

}
