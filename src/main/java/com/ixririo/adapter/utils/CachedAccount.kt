/*
 * One stored account, which AccountStorage serializes to JSON; the mnemonic may be null.
 */
package com.ixririo.adapter.utils

data class CachedAccount(
    val publicKey: String,
    val privateKey: String,
    val mnemonic: String? = null
)
