/*
 * Converts strings between text, decimal, gwei and hex forms, filters a JSON transaction, and
 * converts Tron addresses between Base58 and 0x hex. Both Tron conversions act only when
 * ParticleNetwork.chainInfo is a Tron chain, otherwise return the input unchanged, and share
 * decodeHex plus a double SHA-256 checksum.
 */
package com.zendetor.base.utils

import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.EncryptUtils
import com.zendetor.base.isTron
import com.zendetor.base.ParticleNetwork

import java.math.BigDecimal
import java.math.BigInteger
import kotlin.math.pow

import network.particle.chains.ChainInfo

import org.bitcoinj.core.Base58
import org.json.JSONException
import org.json.JSONObject

/**
 * Hex-encodes the string's bytes with two lowercase digits per byte, so "AB" gives "0x4142".
 */
internal fun String.str2HexStr(): String {
    val sb = StringBuilder()
    val bs: ByteArray = this.toByteArray()
    for (i in bs.indices) {
        sb.append(String.format("%02x", bs[i]))
    }
    return "0x$sb"
}

/**
 * Reads the string as a decimal number, so "255" gives "0xff"; non-numeric input throws
 * NumberFormatException.
 */
internal fun String.toHexStr(): String {
    return "0x" + BigInteger(this).toString(16)
}

/**
 * Uppercasing first lets either "0x" or "0X" be stripped, so "0xff" and "0XFF" both give 255.
 */
internal fun String.toDecimalInt(): Int {
    return this.uppercase().removePrefix("0X").toInt(16)
}

internal fun String.prefixedHexToBigInteger(): BigInteger {
    return this.uppercase().removePrefix("0X").toBigInteger(16)
}

/**
 * Multiplies gwei by 10^9 and truncates any fraction, so "1.5" becomes 1500000000, returned as
 * "0x59682f00".
 */
internal fun String.gweiToHexStr(): String {
    return "0x" + BigDecimal.valueOf(this.toDouble()).multiply(BigDecimal.valueOf(10.0.pow(9)))
        .toBigInteger().toString(16)
}

/**
 * Only the to, value and data keys are kept; every other key is dropped.
 */
@Throws(JSONException::class)
fun json2Map(jsonStr: String): Map<String, String> {
    val json = JSONObject(jsonStr)
    val res = hashMapOf<String, String>()
    json.keys().forEach { key ->
        if (key == "to" || key == "value" || key == "data") {
            res.put(key, json.getString(key))
        }
    }
    return res
}

/**
 * Base58-decodes the address and treats its last 4 bytes as a checksum of the rest, returning null
 * on mismatch. On a match it drops the first byte and prefixes 0x.
 */
fun String.toTronHex(): String? {
    if (!ParticleNetwork.chainInfo.isTron) {
        return this
    }

    if (this.length <= 4) {
        throw RuntimeException("Invalid address provided")
    }

    val address = Base58.decode(this)
    val checksumArr = ConvertUtils.bytes2HexString(address)
    val check = checksumArr.substring(checksumArr.length - 8)
    val body = checksumArr.substring(0, checksumArr.length - 8)
    val hash0 = EncryptUtils.encryptSHA256ToString(body.decodeHex())
    val hash1 = EncryptUtils.encryptSHA256ToString(hash0.decodeHex())
    val hashCheck = hash1.subSequence(0, 8)
    if (hashCheck != check) {
        return null
    }

    return "0x${body.substring(2)}"
}

/**
 * Prepends byte 41 to the hex body, appends the first 4 bytes of its double SHA-256 and
 * Base58-encodes the result. A non-Tron chainInfo argument leaves the string unchanged.
 */
fun String.toTronBase58(chainInfo: ChainInfo? = null): String {
    var gotoEVM = false
    if (ParticleNetwork.chainInfo.isTron) {
        // Convert unless a non-Tron chain was explicitly given
        gotoEVM = chainInfo == null || chainInfo.isTron
    }

    if (gotoEVM) {
        val prefix = "0X"
        var address = this.uppercase()
        if (address.startsWith(prefix)) {
            address = address.substring(2, address.length)
        }
        address = "41$address"
        val hash0 = EncryptUtils.encryptSHA256ToString(address.decodeHex())
        val hash1 = EncryptUtils.encryptSHA256ToString(hash0.decodeHex())
        val checksum = hash1.substring(0, 8)
        return Base58.encode((address + checksum).decodeHex())
    }

    return this
}

/**
 * An odd length fails the check with IllegalStateException, and "0a1b" gives bytes 10 and 27.
 */
fun String.decodeHex(): ByteArray {
    check(length % 2 == 0) { "Must have an even length" }

    return chunked(2)
        .map { Integer.parseInt(it, 16).toByte() }
        .toByteArray()
}


internal val String.isHexStr: Boolean get() = this.isNotEmpty() && startsWith("0x")
