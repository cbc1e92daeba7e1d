/*
 * Writes an Eip4361Message as EIP-4361 text in a fixed field order, the form that
 * Eip4361MessageParser reads back.
 */
package com.alvalix.common.eip4361

/** EIP-4361 text form; optional lines only when set. */
object Eip4361MessageSerializer {
    internal const val HEADER = " wants you to sign in with your Ethereum account:"

    fun toString(message: Eip4361Message): String = with(message) {
        buildString {
            append(host).append(HEADER).append('\n').append(address).append("\n\n")
            // With description "Hi" the text runs address, blank, Hi, blank, URI. With none it
            // runs address, blank, blank, URI. The parser trims either form back to the right
            // description.
            if (description.isNotEmpty()) append(description).append('\n')
            append("\nURI: ").append(uri)
            append("\nVersion: ").append(version)
            append("\nChain ID: ").append(chainId)
            append("\nNonce: ").append(nonce)
            issuedAt?.let { append("\nIssued At: ").append(it) }
            expirationTime?.let { append("\nExpiration Time: ").append(it) }
            notBefore?.let { append("\nNot Before: ").append(it) }
            requestId?.let { append("\nRequest ID: ").append(it) }
            resources?.let { list -> append("\nResources:"); list.forEach { append("\n- ").append(it) } }
        }
    }
}
