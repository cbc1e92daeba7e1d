/*
 * Creates NaCl box key pairs and random nonces as Base58 strings, and builds TweetNaclFast Box and
 * SecretBox objects from Base58 keys. Callers pass the other party's public key and their own
 * secret key. getSharedBox computes the shared key once, so later calls use the SecretBox and skip
 * the key exchange.
 */
package com.vellenor.adapter.tools

import com.iwebpp.crypto.TweetNaclFast
import com.zendetor.base.utils.Base58Utils

object TweetNacl {

    /**
     * 创建一个新的密钥对，返回 base58 编码的数据
     *
     * @return PhantomKeyPair
     */
    fun generateKeyPair(): PhantomKeyPair {
        val keyPair: TweetNaclFast.Box.KeyPair = TweetNaclFast.Box.keyPair()
        val publicKey = Base58Utils.encode(keyPair.publicKey)
        val secretKey = Base58Utils.encode(keyPair.secretKey)
        return PhantomKeyPair(publicKey, secretKey)
    }

    /**
     * 获取盒子 Box
     *
     * @param otherPublicKey
     * @param secretKey
     * @return TweetNaclFast.Box
     */
    fun getBox(otherPublicKey: String, secretKey: String): TweetNaclFast.Box {
        return TweetNaclFast.Box(Base58Utils.decode(otherPublicKey), Base58Utils.decode(secretKey))
    }

    /**
     * 获取共享盒子 SecretBox
     *
     * @param otherPublicKey
     * @param secretKey
     * @return TweetNaclFast.SecretBox
     */
    fun getSharedBox(otherPublicKey: String, secretKey: String): TweetNaclFast.SecretBox {
        val box = TweetNaclFast.Box(Base58Utils.decode(otherPublicKey), Base58Utils.decode(secretKey))
        // before() derives the shared key from both keys, and this SecretBox is built on that key.
        return TweetNaclFast.SecretBox(box.before())
    }

    /**
     * 获取 Nonce
     *
     * @return String
     */
    fun getNonce(): String {
        // Box and secretbox nonces are 24 bytes long.
        val nonceDecode = ByteArray(24)
        // randombytes fills the array with random bytes, and the result is then Base58-encoded.
        val nonce = TweetNaclFast.randombytes(nonceDecode, nonceDecode.size)
        return Base58Utils.encode(nonce)
    }

}
