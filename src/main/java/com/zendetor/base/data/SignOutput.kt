package com.zendetor.base.data

/**
 * For sign-and-send results the signature field carries the transaction hash.
 */
data class SignOutput(val signature: String?)
