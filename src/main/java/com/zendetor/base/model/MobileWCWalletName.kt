/*
 * The constant names serve as MobileWCWallet.name strings, so renaming one changes that key.
 */
package com.zendetor.base.model

/**
 * Adapters are registered and looked up by these names.
 */
enum class MobileWCWalletName {
    Particle,
    SolanaConnect,
    Phantom,
    MetaMask,
    OKX,
    ImToken,
    BitKeep,
    ParticleWallet
}
