/*
 * Declares extra calls for one adapter family: user info, account settings, unique message and
 * typed-data signing, and chain switching. Implementing it makes activeLoginType report PARTICLE
 * before any other check.
 */
package com.alvalix.common

import com.zendetor.base.data.WebOutput
import com.zendetor.base.data.WebServiceCallback
import com.zendetor.base.model.ResultCallback
import com.zendetor.base.model.UserInfo
import network.particle.chains.ChainInfo

interface IParticleConnectAdapter {
    fun getUserInfo(): UserInfo?

    fun openAccountAndSecurity(callback: WebServiceCallback<WebOutput>?)

    fun signMessageUnique(publicAddress: String, message: String, callback: SignCallback)

    fun signTypedDataUnique(publicAddress: String, data: String, callback: SignCallback)

    fun switchChain(chain: ChainInfo, callback: ResultCallback)
}
