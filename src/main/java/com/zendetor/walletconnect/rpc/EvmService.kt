/*
 * Holds an EvmRpcApi and exposes no calls of its own.
 */
package com.zendetor.walletconnect.rpc

class EvmService(private val evmApi: EvmRpcApi)
