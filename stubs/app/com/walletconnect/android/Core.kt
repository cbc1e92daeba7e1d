// Stands in for WalletConnect's Core models (com.walletconnect:android-core), whose served AAR's
// dependencies don't resolve here: only the models this project and the in-process SignClient use.
package com.walletconnect.android

object Core {
    sealed class Model {
        data class AppMetaData(
            val name: String,
            val description: String,
            val url: String,
            val icons: List<String>,
            val redirect: String?,
            val verifyUrl: String? = null,
        ) : Model()

        data class Pairing(val topic: String, val uri: String) : Model()

        data class Error(val throwable: Throwable) : Model()
    }
}
