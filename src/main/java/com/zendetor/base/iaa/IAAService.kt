/*
 * Declares smart-account operations keyed by an owner address: resolving smart accounts, quoting
 * fees, building and sending user operations, deploying the wallet contract, and toggling AA mode.
 * The types chain together: rpcGetFeeQuotes yields a FeeQuotesResult, a FeeModeToken goes into
 * rpcCreateUserOp, and rpcSendUserOp takes a UserOp and answers with a string result.
 * quickSendTransaction takes a FeeMode and a MessageSigner and reports through a callback instead.
 */
package com.zendetor.base.iaa

import com.zendetor.base.data.FeeQuotesResult
import com.zendetor.base.data.SignOutput
import com.zendetor.base.data.UserOp
import com.zendetor.base.data.VerifyingPaymasterToken
import com.zendetor.base.data.WebServiceCallback
import com.zendetor.base.model.JsonRpcResponse
import com.zendetor.base.model.SmartAccountInfo

import network.particle.chains.ChainInfo

interface IAAService {
    fun getSmartAddress(eosAddress: String): String

    fun getSmartAccountSync(eosAddress: String): SmartAccountInfo

    suspend fun getSmartAccount(eosAddress: String): SmartAccountInfo

    /**
     * Variant that names the provider API, chain ID and version explicitly.
     */
    fun getSmartAccountSync(
        eoaAddress: String,
        apiName: String,
        chainId: Long,
        version: String
    ): SmartAccountInfo

    suspend fun getSmartAccounts(eosAddresses: List<String>): List<SmartAccountInfo>

    /**
     * Unlike getSmartAccounts, this spans every provider rather than only iaaProvider.
     */
    suspend fun getAllProvidersSmartAccounts(eosAddresses: List<String>): List<SmartAccountInfo>

    /**
     * A null chainId or provider list leaves the choice to the implementation.
     */
    suspend fun rpcGetSmartAccount(
        addresses: List<String>,
        chainId: Long? = null,
        iAAProviders: List<IAAProvider>? = null
    ): JsonRpcResponse<List<SmartAccountInfo>>

    suspend fun rpcGetFeeQuotes(
        eoaAddress: String,
        transactions: List<String>,
        chainId: Long? = null
    ): JsonRpcResponse<FeeQuotesResult>

    suspend fun rpcCreateUserOp(
        eoaAddress: String,
        transactions: List<String>? = null,
        feeModeToken: FeeModeToken,
        chainId: Long? = null
    ): JsonRpcResponse<VerifyingPaymasterToken>

    suspend fun rpcSendUserOp(
        eoaAddress: String,
        userOp: UserOp,
        chainId: Long? = null
    ): JsonRpcResponse<String>

    /**
     * Single-transaction overload of the list form below; its result arrives only through
     * sendCallback.
     */
    suspend fun quickSendTransaction(
        transactions: String,
        feeMode: FeeMode,
        messageSigner: MessageSigner,
        sendCallback: WebServiceCallback<SignOutput>,
        chainId: Long? = null
    )

    suspend fun quickSendTransaction(
        transactions: List<String>,
        feeMode: FeeMode,
        messageSigner: MessageSigner,
        sendCallback: WebServiceCallback<SignOutput>,
        chainId: Long? = null
    )

    suspend fun deployWalletContract(
        messageSigner: MessageSigner,
        feeMode: FeeMode
    )

    /**
     * Reports whether the smart account for this owner address already has its contract deployed.
     */
    suspend fun isDeploy(eoaAddress: String): Boolean

    /**
     * Enabling and disabling AA mode is the state that isAAModeEnable reports.
     */
    fun enableAAMode()

    fun disableAAMode()

    val iaaProvider: IAAProvider

    fun isAAModeEnable(): Boolean

    fun isSupportChainInfo(chainInfo: ChainInfo): Boolean

    fun getSupportChainInfos(): List<ChainInfo>
}
