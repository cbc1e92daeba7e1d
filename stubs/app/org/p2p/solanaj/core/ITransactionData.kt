// Stands in for org.p2p.solanaj.core.ITransactionData (solanaj fork, not served): a transaction an adapter signs.
package org.p2p.solanaj.core

interface ITransactionData {
    /** The transaction in the string form the wallet reads (Base58 of the wire bytes for Solana). */
    fun encode(): String
}
