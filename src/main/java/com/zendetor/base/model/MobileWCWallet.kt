/*
 * Describes the WalletConnect wallet apps the SDK knows, as fixed instances in the companion
 * object.
 */
package com.zendetor.base.model

/**
 * A wallet app reached over WalletConnect: its adapter name, Android package and deep-link scheme.
 */
data class MobileWCWallet(val name: String, val packageName: String, val scheme: String) {
    companion object {
        /**
         * name is the MobileWCWalletName constant's name, so each wallet matches the enum entry it
         * is registered under.
         */
        val metaMask = MobileWCWallet(MobileWCWalletName.MetaMask.name, "io.metamask", "metamask")
        val bitKeep = MobileWCWallet(MobileWCWalletName.BitKeep.name, "com.bitkeep.wallet", "bitkeep")
        val imToken = MobileWCWallet(MobileWCWalletName.ImToken.name, "im.token.app", "imtokenv2")
        /**
         * This instance is registered under ParticleWallet, not under Particle.
         */
        val particleWalletConnect =
            MobileWCWallet(MobileWCWalletName.ParticleWallet.name, "com.particle.wallet", "particlewallet")
    }
}
