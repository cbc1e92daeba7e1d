// Stands in for network.particle.chains.ChainInfo (the chain catalogue library, not served): the chains
// this code names, with their real ids, native currency and a public RPC endpoint.
package network.particle.chains

/**
 * The library's ChainInfo carries more than this, such as chain type, icon and block explorer.
 * This stub keeps only the id, the name, two feature flags, the native currency and one RPC URL.
 * As a result, a testnet and its mainnet differ here only by id: BSC is both 56 and 97.
 */
data class ChainInfo(
    val id: Long,
    val name: String,
    val isEvmChain: Boolean,
    val isEIP1559Supported: Boolean,
    val nativeCurrency: NativeCurrency,
    val rpcUrl: String,
) {
    data class NativeCurrency(val name: String, val symbol: String, val decimals: Int)

    companion object {
        private fun evm(id: Long, name: String, eip1559: Boolean, coin: String, symbol: String, rpcUrl: String) =
            ChainInfo(id, name, true, eip1559, NativeCurrency(coin, symbol, 18), rpcUrl)

        val Solana = ChainInfo(101, "Solana", false, false, NativeCurrency("Solana", "SOL", 9), "https://api.mainnet-beta.solana.com")
        val Ethereum = evm(1, "Ethereum", true, "Ether", "ETH", "https://ethereum-rpc.publicnode.com")
        val Polygon = evm(137, "Polygon", true, "POL", "POL", "https://polygon-rpc.com")
        val BNBChain = evm(56, "BSC", false, "BNB", "BNB", "https://bsc-dataseed.bnbchain.org")
        val BNBChainTestnet = evm(97, "BSC", false, "BNB", "BNB", "https://data-seed-prebsc-1-s1.bnbchain.org:8545")
        val ArbitrumOne = evm(42161, "Arbitrum", true, "Ether", "ETH", "https://arb1.arbitrum.io/rpc")
        val ArbitrumNova = evm(42170, "ArbitrumNova", true, "Ether", "ETH", "https://nova.arbitrum.io/rpc")
        val Optimism = evm(10, "Optimism", true, "Ether", "ETH", "https://mainnet.optimism.io")
        val Avalanche = evm(43114, "Avalanche", true, "Avalanche", "AVAX", "https://api.avax.network/ext/bc/C/rpc")
        val AvalancheTestnet = evm(43113, "Avalanche", true, "Avalanche", "AVAX", "https://api.avax-test.network/ext/bc/C/rpc")
        val Base = evm(8453, "Base", true, "Ether", "ETH", "https://mainnet.base.org")
        val Tron = ChainInfo(728126428, "Tron", true, false, NativeCurrency("TRON", "TRX", 6), "https://api.trongrid.io/jsonrpc")
        val Moonbeam = evm(1284, "Moonbeam", true, "Glimmer", "GLMR", "https://rpc.api.moonbeam.network")
        val Moonriver = evm(1285, "Moonriver", true, "Moonriver", "MOVR", "https://rpc.api.moonriver.moonbeam.network")
        val Fantom = evm(250, "Fantom", true, "Fantom", "FTM", "https://rpc.ftm.tools")
        val Aurora = evm(1313161554, "Aurora", false, "Ether", "ETH", "https://mainnet.aurora.dev")
        val OKTC = evm(66, "OKC", false, "OKT", "OKT", "https://exchainrpc.okex.org")
        val Cronos = evm(25, "Cronos", true, "Cronos", "CRO", "https://evm.cronos.org")
        val Gnosis = evm(100, "Gnosis", true, "xDAI", "XDAI", "https://rpc.gnosischain.com")
        val Celo = evm(42220, "Celo", false, "Celo", "CELO", "https://forno.celo.org")
        val Klaytn = evm(8217, "Klaytn", true, "Klaytn", "KLAY", "https://public-en-cypress.klaytn.net")
        val ZkSyncEra = evm(324, "zkSync", true, "Ether", "ETH", "https://mainnet.era.zksync.io")
        val Mantle = evm(5000, "Mantle", true, "Mantle", "MNT", "https://rpc.mantle.xyz")
        val Manta = evm(169, "Manta", true, "Ether", "ETH", "https://pacific-rpc.manta.network/http")
        val Scroll = evm(534352, "Scroll", true, "Ether", "ETH", "https://rpc.scroll.io")
        val ZKFair = evm(42766, "ZKFair", true, "USD Coin", "USDC", "https://rpc.zkfair.io")
        val PolygonzkEVM = evm(1101, "PolygonZkEVM", false, "Ether", "ETH", "https://zkevm-rpc.com")
        val Linea = evm(59144, "Linea", true, "Ether", "ETH", "https://rpc.linea.build")
        val Harmony = evm(1666600000, "Harmony", false, "ONE", "ONE", "https://api.harmony.one")
        val KCC = evm(321, "KCC", false, "KCS", "KCS", "https://rpc-mainnet.kcc.network")
        val PlatON = evm(210425, "PlatON", false, "LAT", "LAT", "https://openapi2.platon.network/rpc")
        val ThunderCore = evm(108, "ThunderCore", false, "ThunderCore", "TT", "https://mainnet-rpc.thundercore.com")
        val OasisEmerald = evm(42262, "OasisEmerald", false, "Oasis", "ROSE", "https://emerald.oasis.dev")
        val Metis = evm(1088, "Metis", false, "Metis", "METIS", "https://andromeda.metis.io/?owner=1088")
        val ConfluxeSpace = evm(1030, "ConfluxESpace", false, "Conflux", "CFX", "https://evm.confluxrpc.com")
        val MAPProtocol = evm(22776, "MAPProtocol", false, "MAPO", "MAPO", "https://rpc.maplabs.io")

        @JvmField val ethereum = Ethereum
        @JvmField val solana = Solana

        /** Solana first, then Ethereum, then the rest by name. */
        val defaultComparator: Comparator<ChainInfo> =
            compareBy<ChainInfo>({ it != Solana }, { it != Ethereum }, { it.name.lowercase() }, { it.id })
    }
}
