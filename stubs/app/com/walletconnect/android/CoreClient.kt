// Stands in for WalletConnect's CoreClient (com.walletconnect:android-core): keeps the app's
// metadata and makes pairing URIs in the real form; there is no relay, SignClient reads the
// pairing in-process.
package com.walletconnect.android

import android.app.Application
import java.security.MessageDigest
import java.security.SecureRandom

object CoreClient {
    internal var metaData: Core.Model.AppMetaData? = null

    /**
     * Keeps only metaData; application and onError go unused, unlike WalletConnect's CoreClient,
     * which needs the application to start.
     */
    fun initialize(metaData: Core.Model.AppMetaData, application: Application, onError: (Core.Model.Error) -> Unit) {
        this.metaData = metaData
    }

    object Pairing {
        /** wc:{topic}@2?relay-protocol=irn&symKey={key}, the topic being the SHA-256 of the key. */
        fun create(onError: (Core.Model.Error) -> Unit): Core.Model.Pairing? {
            if (metaData == null) {
                onError(Core.Model.Error(IllegalStateException("CoreClient is not initialized")))
                return null
            }
            val symKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val topic = MessageDigest.getInstance("SHA-256").digest(symKey).toHex()
            return Core.Model.Pairing(topic, "wc:$topic@2?relay-protocol=irn&symKey=${symKey.toHex()}")
        }
    }

    internal fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }
}
