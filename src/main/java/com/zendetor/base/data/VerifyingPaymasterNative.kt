/*
 * Pairs a user operation with its hash, as FeeQuotesResult carries it for native payment.
 */
package com.zendetor.base.data

data class VerifyingPaymasterNative(val userOp: UserOp, val userOpHash: String)
