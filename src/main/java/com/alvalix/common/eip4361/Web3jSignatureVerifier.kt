/*
 * Recovers the Ethereum address that produced a hex signature over a message, using web3j, and
 * checks it against an expected address. Both recovery paths split the signature the same way,
 * then differ only in whether web3j's signed-message prefix is added before hashing.
 */
package com.alvalix.common.eip4361

import java.security.SignatureException
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric

object Web3jSignatureVerifier {

    fun verifySignature(address:String,signedMessage: String, originalMessage: String): Boolean {

        val signerAddress = recoverAddressFromSignature(signedMessage,originalMessage)
        // Comparison ignores case, so a lowercase expected address still matches the
        // checksum-cased recovered one.
        return address.equals(signerAddress,true)
    }

    @Throws(SignatureException::class)
    fun recoverAddressFromTypeDataSignature(signedMessage: String, originalMessage: String): String {
        return getAddressUsedToSignHashedMessage(signedMessage,originalMessage)
    }

    fun recoverAddressFromSignature(signedMessage: String, originalMessage: String): String {
        return getAddressUsedToSignHashedPrefixedMessage(signedMessage,originalMessage)
    }

    @Throws(SignatureException::class)
    private fun getAddressUsedToSignHashedMessage(signedHash: String, originalMessage: String): String {
        val signatureData = getSignatureData(signedHash)
        return Keys.toChecksumAddress(
            Keys.getAddress(
                Sign.signedMessageToKey(originalMessage.toByteArray(), signatureData).toString(16)
            )
        )
    }

    /**
     * Adds web3j's personal-message prefix before hashing, unlike the typed-data path above.
     */
    private fun getAddressUsedToSignHashedPrefixedMessage(signedHash: String, originalMessage: String): String {
        val signatureData = getSignatureData(signedHash)
        return Keys.toChecksumAddress(
            Keys.getAddress(
                Sign.signedPrefixedMessageToKey(originalMessage.toByteArray(),signatureData).toString(16)
            )
        )
    }

    private fun getSignatureData(signedHash: String): Sign.SignatureData {
        // Expects a 0x-prefixed string of at least 132 characters: r is the prefix plus 64 hex
        // digits, s the next 64, v the final two; shorter input throws
        // StringIndexOutOfBoundsException.
        val r = signedHash.substring(0,66)
        val s = signedHash.substring(66,130)
        val v = signedHash.substring(130,132)
        return  Sign.SignatureData(Numeric.hexStringToByteArray(v)[0],Numeric.hexStringToByteArray(r),Numeric.hexStringToByteArray(s))
    }


}
