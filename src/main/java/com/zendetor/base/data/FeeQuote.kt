package com.zendetor.base.data

/**
 * The fee in one ERC-20 token, as smallest-unit amounts in decimal text.
 */
data class FeeQuote(
    val tokenAddress: String,
    val symbol: String,
    val decimals: Int,
    val fee: String,
    val balance: String,
)
