// Stands in for WalletConnect's SignClient (com.walletconnect:sign), whose served AAR's dependencies
// don't resolve here. Both peers live in this process: the dApp's proposals and requests go straight
// to the wallet delegate, and the wallet's approvals and answers to the dApp delegate (no relay).
package com.walletconnect.sign.client

import com.walletconnect.android.CoreClient
import com.walletconnect.android.CoreClient.toHex
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Checks neither the approved namespaces against the proposal nor, in request, that the method and
 * chain belong to the session, and disconnect only drops the session without telling the peer;
 * WalletConnect's SignClient rejects approvals that miss required namespaces, rejects requests for
 * unapproved methods or chains, and sends a session delete that the peer receives through
 * onSessionDelete.
 */
object SignClient {
    interface DappDelegate {
        fun onSessionApproved(approvedSession: Sign.Model.ApprovedSession)
        fun onSessionRejected(rejectedSession: Sign.Model.RejectedSession)
        fun onSessionRequestResponse(response: Sign.Model.SessionRequestResponse)
        fun onError(error: Sign.Model.Error)
    }

    interface WalletDelegate {
        fun onSessionProposal(sessionProposal: Sign.Model.SessionProposal)
        fun onSessionRequest(sessionRequest: Sign.Model.SessionRequest)
    }

    private var dappDelegate: DappDelegate? = null
    private var walletDelegate: WalletDelegate? = null
    private val proposals = ConcurrentHashMap<String, Sign.Model.SessionProposal>()
    private val sessions = ConcurrentHashMap<String, Map<String, Sign.Model.Namespace.Session>>()
    private val sentRequests = ConcurrentHashMap<Long, Sign.Model.SentRequest>()
    private val requestIds = AtomicLong(System.currentTimeMillis() * 1000)

    fun setDappDelegate(delegate: DappDelegate) {
        dappDelegate = delegate
    }

    fun setWalletDelegate(delegate: WalletDelegate) {
        walletDelegate = delegate
    }

    private fun randomKey() = ByteArray(32).also { SecureRandom().nextBytes(it) }.toHex()

    private fun error(message: String) = Sign.Model.Error(IllegalStateException(message))

    /** Holds the proposal under the pairing topic until a wallet pairs with the URI. */
    fun connect(connect: Sign.Params.Connect, onSuccess: () -> Unit, onError: (Sign.Model.Error) -> Unit) {
        val meta = CoreClient.metaData ?: return onError(error("CoreClient is not initialized"))
        proposals[connect.pairing.topic] = Sign.Model.SessionProposal(
            connect.pairing.topic, meta.name, meta.description, meta.url, meta.icons, connect.namespaces, randomKey()
        )
        onSuccess()
    }

    fun pair(pair: Sign.Params.Pair, onError: (Sign.Model.Error) -> Unit) {
        val topic = pair.uri.removePrefix("wc:").substringBefore("@")
        val proposal = proposals[topic] ?: return onError(error("No proposal for pairing $topic"))
        walletDelegate?.onSessionProposal(proposal)
    }

    private fun takeProposal(proposerPublicKey: String) =
        proposals.values.firstOrNull { it.proposerPublicKey == proposerPublicKey }?.also { proposals.remove(it.pairingTopic) }

    fun approveSession(approve: Sign.Params.Approve, onError: (Sign.Model.Error) -> Unit) {
        takeProposal(approve.proposerPublicKey) ?: return onError(error("No proposal from ${approve.proposerPublicKey}"))
        val topic = randomKey()
        sessions[topic] = approve.namespaces
        dappDelegate?.onSessionApproved(
            Sign.Model.ApprovedSession(topic, approve.metaData, approve.namespaces, approve.namespaces.values.flatMap { it.accounts })
        )
    }

    fun rejectSession(reject: Sign.Params.Reject, onError: (Sign.Model.Error) -> Unit) {
        val proposal = takeProposal(reject.proposerPublicKey) ?: return onError(error("No proposal from ${reject.proposerPublicKey}"))
        dappDelegate?.onSessionRejected(Sign.Model.RejectedSession(proposal.pairingTopic, reject.reason))
    }

    fun request(request: Sign.Params.Request, onSuccess: (Sign.Model.SentRequest) -> Unit, onError: (Sign.Model.Error) -> Unit) {
        if (!sessions.containsKey(request.sessionTopic)) return onError(error("No session for topic ${request.sessionTopic}"))
        val sent = Sign.Model.SentRequest(requestIds.incrementAndGet(), request.sessionTopic, request.method, request.params, request.chainId)
        sentRequests[sent.requestId] = sent
        onSuccess(sent)
        walletDelegate?.onSessionRequest(
            Sign.Model.SessionRequest(
                sent.sessionTopic, sent.chainId, CoreClient.metaData,
                Sign.Model.SessionRequest.JSONRPCRequest(sent.requestId, sent.method, sent.params)
            )
        )
    }

    fun respond(response: Sign.Params.Response, onError: (Sign.Model.Error) -> Unit) {
        val sent = sentRequests.remove(response.jsonRpcResponse.id) ?: return onError(error("No request ${response.jsonRpcResponse.id}"))
        dappDelegate?.onSessionRequestResponse(
            Sign.Model.SessionRequestResponse(sent.sessionTopic, sent.chainId, sent.method, response.jsonRpcResponse)
        )
    }

    fun disconnect(disconnect: Sign.Params.Disconnect, onError: (Sign.Model.Error) -> Unit) {
        sessions.remove(disconnect.sessionTopic) ?: onError(error("No session for topic ${disconnect.sessionTopic}"))
    }
}
