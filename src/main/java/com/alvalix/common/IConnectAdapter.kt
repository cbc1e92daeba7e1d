/*
 * Declares the contract every wallet adapter implements: identity and readiness properties,
 * connect and disconnect, and signing and request methods. All of these answer through callbacks,
 * except connected, getAccounts and verify, which return directly. Each call names its account by
 * publicAddress, so one adapter can hold several accounts. ConnectConfig is an empty marker for
 * adapter-specific connect options. ILocalAdapter adds suspend calls that import a wallet from a
 * mnemonic or a private key and export a private key.
 */
package com.alvalix.common

import com.alvalix.common.eip4361.Eip4361Message
import com.alvalix.common.model.Account
import com.alvalix.common.model.WalletReadyState
import com.zendetor.base.iaa.FeeMode
import com.zendetor.base.model.ChainType
import org.p2p.solanaj.core.ITransactionData

interface IConnectAdapter {
    val name: String
    val icon: String
    val url: String
    val supportChains: List<ChainType>
    val readyState: WalletReadyState

    /**
     * config may be null; the type parameter only lets a caller pass an adapter's own
     * ConnectConfig type.
     */
    fun <T : ConnectConfig> connect(config: T?, callback: ConnectCallback)

    fun connected(publicAddress: String): Boolean

    fun disconnect(publicAddress: String, callback: DisconnectCallback)

    fun getAccounts(): List<Account>

    fun login(publicAddress: String, message: Eip4361Message, callback: SignCallback)

    fun request(publicAddress: String, method: String, params: List<Any>?, callback: RequestCallback)

    /**
     * chainId defaults to null on the signing methods; BaseWalletConnectAdapter then sends
     * ConnectManager.chainId.
     */
    fun signAllTransactions(publicAddress: String, transactions: List<ITransactionData>, callback: SignAllCallback, chainId: Long? = null)

    fun signAllTransactions(publicAddress: String, transactions: Array<String>, callback: SignAllCallback, chainId: Long? = null)

    fun signAndSendTransaction(publicAddress: String, transaction: String, callback: TransactionCallback, chainId: Long? = null)

    fun signAndSendTransaction(publicAddress: String, transaction: String, feeMode: FeeMode, callback: TransactionCallback, chainId: Long? = null)

    fun signAndSendTransaction(publicAddress: String, transaction: ITransactionData, callback: TransactionCallback, chainId: Long? = null)

    fun signMessage(publicAddress: String, message: String, callback: SignCallback, chainId: Long? = null)

    fun signTransaction(publicAddress: String, transaction: String, callback: SignCallback, chainId: Long? = null)

    fun signTransaction(publicAddress: String, transaction: ITransactionData, callback: SignCallback, chainId: Long? = null)

    fun signTypedData(publicAddress: String, data: String, callback: SignCallback, chainId: Long? = null)

    fun verify(publicAddress: String, signedMessage: String, originalMessage: String): Boolean
}

interface ConnectConfig

/**
 * An adapter implementing this interface is reported as LOCAL by activeLoginType.
 */
interface ILocalAdapter {
    suspend fun exportWalletPrivateKey(address: String): String?

    suspend fun importWalletFromMnemonic(mnemonic: String): Account

    suspend fun importWalletFromPrivateKey(privateKey: String): Account
}
