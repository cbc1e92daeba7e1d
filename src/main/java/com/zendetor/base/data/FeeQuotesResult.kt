/*
 * Each paymaster option is null when not offered, and feeQuotes lists the fee per token.
 */
package com.zendetor.base.data

data class FeeQuotesResult(
    val verifyingPaymasterGasless: VerifyingPaymasterGasless?,
    val verifyingPaymasterNative: VerifyingPaymasterNative?,
    val tokenPaymasterAddress: String?,
    val feeQuotes: List<FeeQuote>,
)
