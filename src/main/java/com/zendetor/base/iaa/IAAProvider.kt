/*
 * Describes a provider's names, settable version, supported chains and whether it supports batch
 * transactions.
 */
package com.zendetor.base.iaa

import network.particle.chains.ChainInfo

interface IAAProvider {
    val apiName: String

    val uiDisplayName: String

    var version: String

    val supportedChainIds: List<Long>

    val supportedChainInfos: List<ChainInfo>

    val batchTx: Boolean
}
