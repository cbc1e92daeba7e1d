// Stands in for WalletConnect's Sign models (com.walletconnect:sign), whose served AAR's
// dependencies don't resolve here: only the models this project and the in-process SignClient use.
package com.walletconnect.sign.client

import com.walletconnect.android.Core

object Sign {
    sealed class Model {
        sealed class Namespace : Model() {
            data class Proposal(val chains: List<String>?, val methods: List<String>, val events: List<String>) : Namespace()

            data class Session(
                val chains: List<String>?,
                val accounts: List<String>,
                val methods: List<String>,
                val events: List<String>,
            ) : Namespace()
        }

        /**
         * The library's SessionProposal also carries optional namespaces, properties and relay
         * data, but this stub keeps only the required namespaces.
         */
        data class SessionProposal(
            val pairingTopic: String,
            val name: String,
            val description: String,
            val url: String,
            val icons: List<String>,
            val requiredNamespaces: Map<String, Namespace.Proposal>,
            val proposerPublicKey: String,
        ) : Model()

        data class ApprovedSession(
            val topic: String,
            val metaData: Core.Model.AppMetaData?,
            val namespaces: Map<String, Namespace.Session>,
            val accounts: List<String>,
        ) : Model()

        data class RejectedSession(val topic: String, val reason: String) : Model()

        data class SessionRequest(
            val topic: String,
            val chainId: String?,
            val peerMetaData: Core.Model.AppMetaData?,
            val request: JSONRPCRequest,
        ) : Model() {
            data class JSONRPCRequest(val id: Long, val method: String, val params: String)
        }

        data class SentRequest(val requestId: Long, val sessionTopic: String, val method: String, val params: String, val chainId: String)

        data class SessionRequestResponse(val topic: String, val chainId: String?, val method: String, val result: JsonRpcResponse) : Model()

        sealed class JsonRpcResponse : Model() {
            abstract val id: Long

            data class JsonRpcResult(override val id: Long, val result: String) : JsonRpcResponse()

            data class JsonRpcError(override val id: Long, val code: Int, val message: String) : JsonRpcResponse()
        }

        data class Error(val throwable: Throwable) : Model()
    }

    sealed class Params {
        /**
         * The library's Connect also takes optional namespaces and properties, which this stub
         * leaves out.
         */
        data class Connect(val namespaces: Map<String, Model.Namespace.Proposal>, val pairing: Core.Model.Pairing) : Params()

        data class Pair(val uri: String) : Params()

        /** metaData: the approving wallet's own metadata (one process holds both peers here). */
        data class Approve(
            val proposerPublicKey: String,
            val namespaces: Map<String, Model.Namespace.Session>,
            val metaData: Core.Model.AppMetaData?,
        ) : Params()

        data class Reject(val proposerPublicKey: String, val reason: String) : Params()

        data class Request(val sessionTopic: String, val method: String, val params: String, val chainId: String) : Params()

        data class Response(val sessionTopic: String, val jsonRpcResponse: Model.JsonRpcResponse) : Params()

        data class Disconnect(val sessionTopic: String) : Params()
    }
}
