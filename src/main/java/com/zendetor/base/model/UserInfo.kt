/*
 * Bundles the account's token, its wallets and its security and third-party details, and looks up
 * a wallet by chain.
 */
package com.zendetor.base.model

import com.google.gson.annotations.SerializedName

/**
 * The signed-in user, stored as Gson JSON under "user_info".
 */
data class UserInfo(
    val uuid: String,
    val token: String,
    val wallets: List<Wallet>,
    @SerializedName("security_account")
    var securityAccount: SecurityAccount? = null,
    @SerializedName("thirdparty_user_info")
    val thirdpartyUserInfo: ThirdpartyUserInfo? = null,
) {
    /**
     * Returns the first wallet whose chainName equals the type's value, so ChainType.Solana
     * matches "solana". It returns null when no wallet matches.
     */
    fun getWallet(chainType: ChainType): Wallet? = wallets.firstOrNull { it.chainName == chainType.value }
}
