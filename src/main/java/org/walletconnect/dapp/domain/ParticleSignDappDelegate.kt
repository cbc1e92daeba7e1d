/*
 * Turns WalletConnect dApp callbacks into one stream. Approvals, rejections, request responses and
 * errors are emitted without suspending into a shared flow, which collectors tell apart by
 * subtype.
 */
package org.walletconnect.dapp.domain

import com.walletconnect.sign.client.Sign
import com.walletconnect.sign.client.SignClient
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * The dApp side's WalletConnect delegate: every event is passed on to the adapters through
 * [wcEventModels]; events with nobody collecting are dropped.
 */
object ParticleSignDappDelegate : SignClient.DappDelegate {
    /**
     * With no replay, a collector sees only events emitted after it subscribes. The 64-slot buffer
     * lets tryEmit succeed while collectors lag; once the buffer is full, tryEmit returns false
     * and that event is lost.
     */
    private val _wcEventModels = MutableSharedFlow<Sign.Model>(extraBufferCapacity = 64)
    /**
     * A read-only view, so only this object can emit.
     */
    val wcEventModels: SharedFlow<Sign.Model> = _wcEventModels.asSharedFlow()

    override fun onSessionApproved(approvedSession: Sign.Model.ApprovedSession) {
        _wcEventModels.tryEmit(approvedSession)
    }

    override fun onSessionRejected(rejectedSession: Sign.Model.RejectedSession) {
        _wcEventModels.tryEmit(rejectedSession)
    }

    override fun onSessionRequestResponse(response: Sign.Model.SessionRequestResponse) {
        _wcEventModels.tryEmit(response)
    }

    override fun onError(error: Sign.Model.Error) {
        _wcEventModels.tryEmit(error)
    }
}
