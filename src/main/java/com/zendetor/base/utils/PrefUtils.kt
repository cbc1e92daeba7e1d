/*
 * Wraps one private SharedPreferences file whose name the caller chooses at init.
 */
package com.zendetor.base.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The SDK's own settings file, apart from com.alvalix.common.utils.PrefUtils, so clearAll (sign out)
 * leaves the connect adapters' stored wallets alone.
 */
object PrefUtils {
    /**
     * Set by init. Every other method throws UninitializedPropertyAccessException if init has not
     * run first.
     */
    private lateinit var settings: SharedPreferences

    fun init(context: Context, name: String) {
        settings = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    fun getSettingString(key: String, def: String? = null): String? = settings.getString(key, def)

    /**
     * commit writes synchronously and returns whether it succeeded; a null value removes the key.
     */
    fun setSettingString(key: String, value: String?): Boolean = settings.edit().putString(key, value).commit()

    fun clearAll() {
        settings.edit().clear().commit()
    }
}
