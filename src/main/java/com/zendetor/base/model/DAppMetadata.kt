/*
 * Describes a dApp and its WalletConnect project ID; redirect and verifyUrl are optional.
 */
package com.zendetor.base.model

data class DAppMetadata(
    val walletConnectProjectId: String,
    val name: String,
    val icon: String,
    val url: String,
    val description: String,
    val redirect: String? = null,
    val verifyUrl: String? = null,
) {

}
