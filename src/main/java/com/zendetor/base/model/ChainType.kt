/*
 * UserInfo.getWallet matches a wallet's chainName against value.
 */
package com.zendetor.base.model

/**
 * value is the chain_name the sign-in service gives each Wallet.
 */
enum class ChainType(val value: String) {
    EVM("evm_chain"),
    Solana("solana")
}
