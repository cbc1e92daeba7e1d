/*
 * Pairs a chain id with its ChainType; ConnectManager exposes both parts.
 */
package com.alvalix.common.model

import com.zendetor.base.model.ChainType

data class Chain(val id: Long, val chainType: ChainType)
