/*
 * Looks up smart accounts for all of an adapter's public addresses in one suspending AA-service
 * call.
 */
@file:JvmName("AdapterAccountKt")

package com.zendetor.connect.model

import com.zendetor.base.ParticleNetwork
import com.zendetor.base.model.SmartAccountInfo

suspend fun AdapterAccount.getSmartAccounts(): List<SmartAccountInfo> {
    return ParticleNetwork.getAAService().getSmartAccounts(accounts.map {
        it.publicAddress
    })
}
