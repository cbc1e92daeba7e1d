/*
 * Extension properties on ChainInfo that group chains by feature, namely ERC-4337 account
 * abstraction, DID, swap, bridge, web DApp swap and buy. Each feature has a fixed list or map and
 * a per-chain check against it. Every read of a list property builds a new list, and each check
 * runs a linear contains over it. The file also holds a Tron name test and a test for EVM
 * native-token placeholder addresses.
 */
package com.zendetor.base

import network.particle.chains.ChainInfo
import java.util.Locale

val ChainInfo.rpcUrl: String
    get() = this.rpcUrl

val ChainInfo.Companion.supportedERC437Chains: List<ChainInfo>
    get() = listOf(
        ChainInfo.Ethereum,
        ChainInfo.Polygon,
        ChainInfo.BNBChain,
        ChainInfo.BNBChainTestnet,
        ChainInfo.ArbitrumOne,
        ChainInfo.ArbitrumNova,
        ChainInfo.Optimism,
        ChainInfo.Avalanche,
        ChainInfo.AvalancheTestnet,
        ChainInfo.Base
    )

/**
 * Returns false whenever AA mode is off, so the AA service is queried only when AA is enabled.
 * Otherwise the result depends on whether its provider lists this chain's id.
 */
val ChainInfo.isSupportedERC4337: Boolean
    get() = if (!ParticleNetwork.isAAModeEnable()) {
        false
    } else ParticleNetwork.getAAService().iaaProvider.supportedChainIds.contains(id)

/**
 * Matches by ChainInfo equality against four chains, rebuilding the list on each read.
 */
val ChainInfo.isSupportedDID: Boolean
    get() = listOf(
        ChainInfo.Ethereum,
        ChainInfo.Polygon,
        ChainInfo.BNBChain,
        ChainInfo.Tron
    ).contains(this)

val ChainInfo.Companion.supportedSwapChains: List<ChainInfo>
    get() = listOf(
        ChainInfo.Solana,
        ChainInfo.Ethereum,
        ChainInfo.Avalanche,
        ChainInfo.Polygon,
        ChainInfo.Moonbeam,
        ChainInfo.Moonriver,
        ChainInfo.BNBChain,
        ChainInfo.Fantom,
        ChainInfo.ArbitrumOne,
        ChainInfo.Aurora,
        ChainInfo.Optimism,
        ChainInfo.OKTC,
        ChainInfo.Cronos,
        ChainInfo.Gnosis,
        ChainInfo.Celo,
        ChainInfo.Klaytn,
        ChainInfo.ZkSyncEra,
        ChainInfo.Mantle,
        ChainInfo.Manta,
        ChainInfo.Scroll,
        ChainInfo.ZKFair
    )

/**
 * Sorted with ChainInfo.defaultComparator, so callers get comparator order, not the order written
 * here.
 */
val ChainInfo.Companion.supportedBridgeChains: List<ChainInfo>
    get() = listOf(
        ChainInfo.Ethereum,
        ChainInfo.BNBChain,
        ChainInfo.Polygon,
        ChainInfo.Gnosis,
        ChainInfo.Fantom,
        ChainInfo.OKTC,
        ChainInfo.Avalanche,
        ChainInfo.ArbitrumOne,
        ChainInfo.Optimism,
        ChainInfo.Moonbeam,
        ChainInfo.Moonriver,
        ChainInfo.Aurora,
        ChainInfo.PolygonzkEVM,
        ChainInfo.Base
    ).sortedWith(ChainInfo.defaultComparator)

val ChainInfo.isSupportedSwap: Boolean
    get() = ChainInfo.supportedSwapChains.contains(this)

val ChainInfo.isSupportedBridge: Boolean
    get() = ChainInfo.supportedBridgeChains.contains(this)

/**
 * Maps each chain to the swap web page kept for it, and isSupportedDAppSwap and dAppSwapUrl both
 * read this map.
 */
val ChainInfo.Companion.supportedDAppSwapChains: Map<ChainInfo, String>
    get() = mapOf(
        Harmony to "https://harmony.mochiswap.io/swap",
        KCC to "https://kuswap.finance/#/swap",
        PlatON to "https://dipoleswap.exchange/swap",
        ThunderCore to "https://ttswap.space/#/swap",
        OasisEmerald to "https://app.yuzu-swap.com/#/swap",
        Metis to "https://netswap.io/#/swap",
        ArbitrumNova to "https://arbswap.io/?chainId=42170",
        ConfluxeSpace to "https://app.swappi.io/#/swap",
        MAPProtocol to "https://swap.hiveswap.io/#/swap"
    )

val ChainInfo.isSupportedDAppSwap: Boolean
    get() = ChainInfo.supportedDAppSwapChains.keys.contains(this)

/**
 * Returns null for any chain missing from the map.
 */
val ChainInfo.dAppSwapUrl: String?
    get() = ChainInfo.supportedDAppSwapChains[this]

val ChainInfo.Companion.supportedBuyChains: List<ChainInfo>
    get() = listOf(
        ChainInfo.Ethereum,
        ChainInfo.BNBChain,
        ChainInfo.Tron,
        ChainInfo.ArbitrumOne,
        ChainInfo.Optimism,
        ChainInfo.Polygon,
        ChainInfo.Solana,
        ChainInfo.Avalanche,
        ChainInfo.ZkSyncEra,
        ChainInfo.Celo,
        ChainInfo.Mantle,
        ChainInfo.Linea,
        ChainInfo.Base
    )

val ChainInfo.isSupportedBuy: Boolean
    get() = ChainInfo.supportedBuyChains.contains(this)

/**
 * Lowercasing with Locale.ROOT keeps the check the same on every device locale, so "TRON" and
 * "Tron" both match.
 */
val ChainInfo.isTron: Boolean
    get() = name.lowercase(Locale.ROOT) == "tron"

/**
 * Ignoring case, this is true for the all-zero address, the all-e address or the word native. For
 * example, "0xEEEE…" matches, while any other contract address does not.
 */
fun String.isEvmNativeAddress(): Boolean {
    return (
        "0x0000000000000000000000000000000000000000".equals(
            this,
            true
        ) || "0xeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee".equals(this, true) ||
            "native".equals(this, true)
        )
}
