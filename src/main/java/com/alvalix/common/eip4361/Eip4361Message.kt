package com.alvalix.common.eip4361

import com.alvalix.common.ConnectManager
import com.zendetor.base.utils.Base58Utils
import com.zendetor.base.utils.HexUtils
import java.util.UUID

/**
 * Unless passed in, each instance gets a fresh random nonce and the chain id held by
 * ConnectManager when it is built.
 */
data class Eip4361Message (

    val host: String,

    val address: String,

    val description: String = "",

    val uri: String,

    val nonce: String = UUID.randomUUID().toString(),

    val version: Int = 1,

    val chainId: Long = ConnectManager.chainId,

    val issuedAt: String? = null,

    val expirationTime: String? = null,

    val notBefore: String? = null,

    val requestId: String? = null,

    val resources: List<String>? = null
){

    companion object {

        /**
         * Returns a Eip4361Message with required parameters.
         *
         * @param host Authority requesting the signing.
         *
         * @param uri URI referring to the resource that is the subject of the signing.
         *
         * @param address Address performing the signing.
         */
        fun createWithRequiredParameter(
            host: String,
            uri: String,
            address: String
        ): Eip4361Message {
            return Eip4361Message(host = host, uri = uri, address = address)
        }

        /**
         * Returns a Eip4361Message generated from a given string.
         */
        fun fromString(message: String): Eip4361Message {
            return Eip4361MessageParser.fromString(message)
        }
    }

    /**
     * Encodes the UTF-8 bytes of the serialized text, not the fields themselves.
     */
    fun toBase58(): String {
        return Base58Utils.encode(toString().toByteArray())
    }

    /**
     * Same bytes as toBase58, as prefixed hex.
     */
    fun toHex(): String {
        return HexUtils.encodeWithPrefix(toString().toByteArray())
    }

    /**
     * toBase58 and toHex both encode this serializer output, so any change to the serialized text
     * changes both encodings.
     */
    override fun toString(): String {
        return Eip4361MessageSerializer.toString(this)
    }

}
