package com.zendetor.base.data

/**
 * Result of a web page flow that returns no value of its own (log out, account and security).
 */
data class WebOutput(val result: String? = null)
