/*
 * Wraps one private SharedPreferences file for typed key-value storage and for lists kept as
 * single delimited strings. init must run before any other call, because settings is lateinit and
 * throws if read uninitialized. Single-value setters use commit and return whether the write
 * succeeded, while remove, removeKey, clearAll and the list putters use apply and report nothing.
 * Lists of strings, booleans, ints and longs are joined with DELIMITER on write and split on it on
 * read.
 */
package com.alvalix.common.utils

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils

object PrefUtils {

    private lateinit var settings: SharedPreferences
    /**
     * An element that contains this sequence comes back as several elements after getList.
     */
    private const val DELIMITER = "\u201a\u2017\u201a"

    fun init(context: Context) {
        settings = context.getSharedPreferences("particle_connect_pref", Context.MODE_PRIVATE)
    }

    internal fun clearAll() {
        settings.edit().clear().apply()
    }

    fun getSettingString(key: String,def:String? = null): String? {
        return settings.getString(key,def)
    }

    fun setSettingString(key: String, value: String?): Boolean {
        val editor = settings.edit()
        editor.putString(key, value)
        // commit writes synchronously and returns false if the value could not be persisted.
        return editor.commit()
    }

    fun getSettingLong(key: String,def:Long = 0): Long {
        return settings.getLong(key,def)
    }

    fun setSettingLong(key: String, value: Long): Boolean {
        val editor = settings.edit()
        editor.putLong(key, value)
        return editor.commit()
    }

    fun getSettingFloat(key: String,def:Float = 0f): Float {
        return settings.getFloat(key,def)
    }

    fun setSettingFloat(key: String, value: Float): Boolean {
        val editor = settings.edit()
        editor.putFloat(key, value)
        return editor.commit()
    }

    fun getSettingInt(key: String,def:Int = 0): Int {
        return settings.getInt(key,def)
    }

    internal fun removeKey(key: String) {
        settings.edit().remove(key).apply()
    }

    fun setSettingInt(key: String, value: Int): Boolean {
        val editor = settings.edit()
        editor.putInt(key, value)
        return editor.commit()
    }

    fun getSettingBoolean(key: String,def:Boolean = false): Boolean {
        return settings.getBoolean(key,def)
    }

    fun setSettingBoolean(key: String, value: Boolean): Boolean {
        val editor = settings.edit()
        editor.putBoolean(key, value)
        return editor.commit()
    }
    fun remove(key: String) {
        settings.edit().remove(key).apply()
    }
    /**
     * Declared as an operator so callers can write key in PrefUtils.
     */
    operator fun contains(key: String): Boolean {
        return settings.contains(key)
    }

    fun putList(key: String, marray: List<String>) {
        val editor = settings.edit()
        // TextUtils.join calls toString on each element, so an empty list is stored as an empty
        // string.
        editor.putString(key, TextUtils.join(DELIMITER, marray.toTypedArray()))
        editor.apply()
    }

    fun getList(key: String): ArrayList<String> {
        // A missing key defaults to "", and splitting "" yields no elements, so the result is an
        // empty list; a saved list of one empty string also reads back empty.
        return ArrayList(TextUtils.split(settings.getString(key, ""), DELIMITER).toList())
    }
    fun putListBoolean(key: String, marray: ArrayList<Boolean>) {
        var listStr = arrayListOf<String>()
        for(e in marray) {
            // Stored as "true"/"false" text, which getListBoolean matches when reading back.
            if(e == true) listStr.add("true")
            else listStr.add("false")
        }
        putList(key,listStr)
    }
    fun putListInt(key: String, marray: ArrayList<Int>) {
        val editor = settings.edit()
        // Ints are stored through toString, so getListInt can parse them again.
        editor.putString(key, TextUtils.join(DELIMITER, marray.toTypedArray()))
        editor.apply()
    }

    fun getListBoolean(key: String): ArrayList<Boolean> {
        val list = getList(key)
        val listBoolean = arrayListOf<Boolean>()
        for(e in list) {
            // Any text other than exactly "true" reads as false.
            if(e == "true") listBoolean.add(true)
            else listBoolean.add(false)
        }
        return listBoolean
    }

    fun getListInt(key: String): ArrayList<Int> {
        val listStr = ArrayList(TextUtils.split(settings.getString(key, ""), DELIMITER).toList())
        val marray: ArrayList<Int> = arrayListOf()
        for(e in listStr) {
            // toInt throws NumberFormatException on a non-numeric element, for example when the
            // key holds a string list.
            marray.add(e.toInt())
        }
        return marray
    }
    fun getListLong(key: String): ArrayList<Long> {
        val listStr = ArrayList(TextUtils.split(settings.getString(key, ""), DELIMITER).toList())
        val marray: ArrayList<Long> = arrayListOf()
        for(e in listStr) {
            // toLong throws NumberFormatException on a non-numeric element, so read only keys
            // written by putListLong or putListInt.
            marray.add(e.toLong())
        }
        return marray
    }
    fun putListLong(key: String, marray: ArrayList<Long>) {
        val editor = settings.edit()
        editor.putString(key, TextUtils.join(DELIMITER, marray.toTypedArray()))
        editor.apply()
    }



}
