/*
 * Pairs a user operation with its hash, as FeeQuotesResult carries it for gasless payment.
 */
package com.zendetor.base.data

data class VerifyingPaymasterGasless(val userOp: UserOp, val userOpHash: String)
