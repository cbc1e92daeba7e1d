/*
 * Lists an adapter's readiness states and the exception raised for a wallet already imported.
 */
package com.alvalix.common.model

enum class WalletReadyState {
    Installed, NotDetected, Loadable, Unsupported
}

class WalletImportedException : Exception("wallet already imported")
