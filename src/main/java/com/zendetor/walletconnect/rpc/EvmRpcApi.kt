package com.zendetor.walletconnect.rpc

/** Retrofit API of the EVM RPC host NetService points at; no endpoint is called yet. */
interface EvmRpcApi
