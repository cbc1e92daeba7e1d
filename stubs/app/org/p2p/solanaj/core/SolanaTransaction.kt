// Stands in for org.p2p.solanaj.core.SolanaTransaction (solanaj fork, not served): a signable Solana transaction.
package org.p2p.solanaj.core

import org.bitcoinj.core.Base58

abstract class SolanaTransaction : ITransactionData {
    abstract fun sign(account: Account)
    abstract fun partialSign(account: Account)
    abstract fun serialize(): ByteArray
    override fun encode(): String = Base58.encode(serialize())
}
