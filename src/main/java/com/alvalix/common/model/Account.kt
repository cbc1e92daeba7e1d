/*
 * Describes a connected account; only publicAddress is required, and the rest default to null.
 */
package com.alvalix.common.model

data class Account(
    val publicAddress: String,
    val name: String? = null,
    val url: String? = null,
    val description: String? = null,
    val icon: List<String>? = null,
    val mnemonic: String? = null,
)
