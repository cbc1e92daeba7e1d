/*
 * Stores Solana accounts as a list of JSON strings under one preference key, and reads or rewrites
 * the whole list on every call. The methods that change data each load the full list, look for a
 * matching public key and then write back a new list. The object's monitor keeps these load, check
 * and write steps from overlapping.
 */
package com.ixririo.adapter.utils

import com.alvalix.common.utils.PrefUtils
import com.google.gson.reflect.TypeToken
import com.blankj.utilcode.util.GsonUtils

object AccountStorage {
    /**
     * Preference key that holds the serialized account list.
     */
    private const val solanaWalletsPref = "solana-wallets-storage"

    /** 读取全部账户 */
    fun loadAccounts(): List<CachedAccount> {
        synchronized(this) {
            val wallets = mutableListOf<CachedAccount>()
            // Each entry is one JSON string, and entries that parse to null are dropped.
            val wa = PrefUtils.getList(solanaWalletsPref)
            wa.forEach {
                GsonUtils.getGson().fromJson<CachedAccount>(
                    it,
                    object : TypeToken<CachedAccount>() {}.type
                )?.let { wallet ->
                    wallets.add(wallet)
                }
            }
            return wallets
        }
    }

    /** 保存，已存在则跳过 */
    fun saveAccount(publicKey: String, privateKey: String, mnemonic: String? = null) {
        synchronized(this) {
            val accounts = loadAccounts()
            // Matching ignores case, so keys that differ only in letter case count as the same
            // account.
            val exist = accounts.any { it.publicKey.equals(publicKey, ignoreCase = true) }

            // When a match exists, nothing is written, so the first saved private key and mnemonic
            // stay.
            if (!exist) {
                val account = CachedAccount(publicKey, privateKey, mnemonic)
                PrefUtils.putList(
                    solanaWalletsPref,
                    accounts.plus(account).map { GsonUtils.toJson(it) })
            }
        }
    }

    /** 只查 */
    fun getAccount(publicKey: String): CachedAccount? =
        loadAccounts().firstOrNull { it.publicKey.equals(publicKey, ignoreCase = true) }

    /** 只判断 */
    fun hasAccount(publicKey: String): Boolean {
        synchronized(this) {
            val accounts = loadAccounts()
            return accounts.any { it.publicKey.equals(publicKey, ignoreCase = true) }
        }
    }

    /** 删除 */
    fun removeAccount(publicKey: String): Boolean {
        synchronized(this) {
            val accounts = loadAccounts()
            val removing = accounts.find { it.publicKey.equals(publicKey, ignoreCase = true) }
            if (removing != null) {
                // The list is written back without the first entry equal to the match.
                PrefUtils.putList(
                    solanaWalletsPref,
                    accounts.minus(removing).map { GsonUtils.toJson(it) })
                return true
            }
            return false
        }
    }

}
