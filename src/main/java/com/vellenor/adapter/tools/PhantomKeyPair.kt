/*
 * Public and secret key, both Base58 strings, as TweetNacl.generateKeyPair returns them.
 */
package com.vellenor.adapter.tools

data class PhantomKeyPair(
    val publicKey: String,
    val secretKey: String
)
