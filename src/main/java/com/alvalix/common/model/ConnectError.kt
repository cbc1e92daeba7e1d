/*
 * Lists the errors adapters pass to onError. Each has a fixed code and message, except Custom,
 * which carries the wallet's own code.
 */
package com.alvalix.common.model

/** Codes follow EIP-1193 / JSON-RPC where one fits. */
sealed class ConnectError(val code: Int, val message: String) {
    class Custom(code: Int, message: String) : ConnectError(code, message)
    class Rejected : ConnectError(4001, "The user rejected the request")
    class Unauthorized : ConnectError(4100, "The account is not connected")
    class UnSupportMethod : ConnectError(4200, "The method is not supported")
    class Disconnected : ConnectError(4900, "The wallet is disconnected")
    class UnSupportChain : ConnectError(4901, "The chain is not supported")
    class UnSupportWallet : ConnectError(10001, "The wallet address is not supported")
    class DisconnectedError : ConnectError(10002, "Disconnect failed")
    class Params : ConnectError(-32602, "Invalid params")
    /**
     * Wraps a thrown exception, using its toString when its message is null.
     */
    class System(e: Throwable) : ConnectError(-32603, e.message ?: e.toString())
}
