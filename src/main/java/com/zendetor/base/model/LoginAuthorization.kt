package com.zendetor.base.model

/**
 * A message to sign right after login; uniq asks for a unique (nonce-bound) signature.
 */
data class LoginAuthorization(val message: String, val uniq: Boolean = false)
