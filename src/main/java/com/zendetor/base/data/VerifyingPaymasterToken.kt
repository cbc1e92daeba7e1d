/*
 * The same user operation and hash pair, for the token fee mode.
 */
package com.zendetor.base.data

data class VerifyingPaymasterToken(val userOp: UserOp, val userOpHash: String)
