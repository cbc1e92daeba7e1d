/*
 * Stores connected PhantomAccount records as one JSON list in PrefUtils under a single key. The
 * whole list is read and rewritten on every call.
 */
package com.vellenor.adapter.model

import com.alvalix.common.utils.PrefUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * A connected wallet account: the session and the wallet's box public key sign later calls, together
 * with the dApp box key pair made for this connection.
 */
data class PhantomAccount(
    val publicAddress: String,
    val session: String,
    val phantomEncryptionPublicKey: String,
    val dappPublicKey: String,
    val dappSecretKey: String
) {
    val address: String get() = publicAddress
}

object AccountDao {
    private const val KEY = "phantom_accounts"
    private val gson = Gson()

    fun getAdapterAccount(): List<PhantomAccount> {
        val json = PrefUtils.getSettingString(KEY) ?: return emptyList()
        // Gson needs the TypeToken to keep the element type; when nothing is stored, the result is
        // an empty list.
        return gson.fromJson(json, object : TypeToken<List<PhantomAccount>>() {}.type)
    }

    fun getAccount(publicAddress: String): PhantomAccount? =
        getAdapterAccount().firstOrNull { it.publicAddress == publicAddress }

    fun save(account: PhantomAccount) {
        // Drops any entry with the same address and appends the new one, so each address is kept
        // once, with the latest last.
        PrefUtils.setSettingString(KEY, gson.toJson(getAdapterAccount().filter { it.publicAddress != account.publicAddress } + account))
    }

    fun remove(publicAddress: String) {
        PrefUtils.setSettingString(KEY, gson.toJson(getAdapterAccount().filter { it.publicAddress != publicAddress }))
    }
}
