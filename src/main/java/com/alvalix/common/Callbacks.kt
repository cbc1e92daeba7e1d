/*
 * Defines the listener interfaces that adapters report results through; each extends
 * ErrorCallback, so every operation shares one onError path carrying a ConnectError beside its own
 * success method.
 */
package com.alvalix.common

import com.alvalix.common.model.Account
import com.alvalix.common.model.ConnectError

interface ErrorCallback {
    fun onError(error: ConnectError)
}

interface ConnectCallback : ErrorCallback {
    fun onConnected(account: Account)
}

interface DisconnectCallback : ErrorCallback {
    fun onDisconnected()
}

interface SignCallback : ErrorCallback {
    fun onSigned(signature: String)
}

interface SignAllCallback : ErrorCallback {
    fun onSigned(signatures: List<String>)
}

interface TransactionCallback : ErrorCallback {
    fun onTransaction(hash: String?)
}

interface RequestCallback : ErrorCallback {
    fun onRequestCallback(result: String?)
}
