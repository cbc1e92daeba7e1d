/*
 * Adapts the Phantom wallet to the shared IConnectAdapter interface for Solana only, by forwarding
 * each call to PhantomConnectService and turning its callback results into the adapter's
 * callbacks. Each signing path checks, in order, that the active chain in ConnectManager is
 * supported, that AccountDao holds the address, and that the transaction is a SolanaTransaction.
 * The first check that fails goes to the caller's onError, and the service is not called.
 * Signatures and signed transactions come back from the service Base58-encoded and are re-encoded
 * to Base64. Service failures become ConnectError.Custom with the service's code and message, and
 * the String overloads parse Base58 input into Transaction objects before delegating to the typed
 * versions.
 */
package com.vellenor.adapter

import com.alvalix.common.ConnectCallback
import com.alvalix.common.ConnectConfig
import com.alvalix.common.ConnectManager
import com.alvalix.common.DisconnectCallback
import com.alvalix.common.IConnectAdapter
import com.alvalix.common.RequestCallback
import com.alvalix.common.SignAllCallback
import com.alvalix.common.SignCallback
import com.alvalix.common.TransactionCallback
import com.alvalix.common.activeConnectSuccess
import com.alvalix.common.activeSignSuccess
import com.alvalix.common.eip4361.Eip4361Message
import com.alvalix.common.model.Account
import com.alvalix.common.model.ConnectError
import com.alvalix.common.model.WalletReadyState
import com.alvalix.common.utils.AppUtils
import com.zendetor.base.iaa.FeeMode
import com.zendetor.base.model.ChainType
import com.zendetor.base.model.MobileWCWalletName
import com.zendetor.base.utils.Base58Utils
import com.vellenor.adapter.model.AccountDao
import com.vellenor.adapter.service.ConnectOutput
import com.vellenor.adapter.service.DisConnectOutput
import com.vellenor.adapter.service.PhantomConnectService
import com.vellenor.adapter.service.PhantomServiceCallback
import com.vellenor.adapter.service.PhantomServiceError
import com.vellenor.adapter.service.SignAllTransactionsOutput
import com.vellenor.adapter.service.SignAndSendTransactionOutput
import com.vellenor.adapter.service.SignMessageOutput
import com.vellenor.adapter.service.SignTransactionOutput
import org.p2p.solanaj.core.ITransactionData
import org.p2p.solanaj.core.SolanaTransaction
import org.p2p.solanaj.core.Transaction
import org.p2p.solanaj.utils.TweetNaclFast
import org.p2p.solanaj.utils.crypto.Base64Utils

class PhantomConnectAdapter : IConnectAdapter {

    override val name: String
        get() = MobileWCWalletName.Phantom.name
    override val icon: String
        get() = "https://static.walletkit.example/wallet-icons/Phantom.png"
    override val url: String
        get() = "https://phantom.app"
    override val supportChains: List<ChainType>
        get() = listOf(ChainType.Solana)

    /**
     * The config argument is not read. A successful connect builds an Account with the same name,
     * url and icon list that getAccounts uses.
     */
    override fun <T : ConnectConfig> connect(config: T?, callback: ConnectCallback) {
        PhantomConnectService.connect(object : PhantomServiceCallback<ConnectOutput> {
            override fun success(output: ConnectOutput) {
                // Runs before onConnected, so this step is complete by the time the caller's
                // callback fires.
                activeConnectSuccess(output.publicKey)

                callback.onConnected(
                    Account(
                        output.publicKey,
                        name,
                        url,
                        null,
                        listOf(icon)
                    )
                )
            }

            override fun failure(errMsg: PhantomServiceError) {
                callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
            }
        })
    }

    /**
     * Having a stored AccountDao record is the only test of "connected", and every signing method
     * depends on it for its Unauthorized check.
     */
    override fun connected(publicAddress: String): Boolean {
        return AccountDao.getAccount(publicAddress) != null
    }

    /**
     * No local checks are made here; success and failure depend only on the service result.
     */
    override fun disconnect(publicAddress: String, callback: DisconnectCallback) {
        PhantomConnectService.disconnect(publicAddress, object : PhantomServiceCallback<DisConnectOutput> {
            override fun success(output: DisConnectOutput) {
                callback.onDisconnected()
            }

            override fun failure(errMsg: PhantomServiceError) {
                callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
            }
        })
    }

    /**
     * Builds a new list with one Account per stored adapter account; if nothing is stored, the
     * result is an empty list.
     */
    override fun getAccounts(): List<Account> {
        val accountList = mutableListOf<Account>()
        AccountDao.getAdapterAccount().forEach {
            accountList.add(
                Account(
                    it.publicAddress,
                    name,
                    url,
                    null,
                    listOf(icon)
                )
            )
        }
        return accountList
    }

    /**
     * Chain support comes first. For example, if Phantom is installed but the active chain is not
     * Solana, the result is Unsupported. On Solana, the result depends only on whether the package
     * "app.phantom" is installed.
     */
    override val readyState: WalletReadyState get() {
        return if (supportChains.contains(ConnectManager.chainType)) {
            if (AppUtils.isAppInstalled(ConnectManager.context, "app.phantom")) {
                WalletReadyState.Installed
            } else {
                WalletReadyState.NotDetected
            }
        } else {
            WalletReadyState.Unsupported
        }
    }

    /**
     * Signs the Base58 form of the EIP-4361 message, so the chain and authorization checks in
     * signMessage apply, and the default chainId is used.
     */
    override fun login(publicAddress: String, message: Eip4361Message, callback: SignCallback) {
        signMessage(publicAddress, message.toBase58(), callback)
    }

    /**
     * Arbitrary RPC methods are always rejected through the callback.
     */
    override fun request(publicAddress: String, method: String, params: List<Any>?, callback: RequestCallback) {
        callback.onError(ConnectError.UnSupportMethod())
    }

    override fun signAllTransactions(
        publicAddress: String,
        transactions: List<ITransactionData>,
        callback: SignAllCallback,
        chainId: Long?
    ) {
        // The check order decides which error is reported. For example, an empty list on an
        // unsupported chain reports UnSupportChain, not Params.
        if (!supportChains.contains(ConnectManager.chainType)) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }
        if (!connected(publicAddress)) {
            callback.onError(ConnectError.Unauthorized())
            return
        }
        if (transactions.isEmpty()) {
            callback.onError(ConnectError.Params())
            return
        }
        // One non-Solana item rejects the whole batch with Params.
        val isAllSolanaTransaction = transactions.all { it is SolanaTransaction }
        if (!isAllSolanaTransaction) {
            callback.onError(ConnectError.Params())
            return
        }

        // Each transaction is encoded with its own encode() before the list is handed to the
        // service.
        PhantomConnectService.signAllTransaction(
            publicAddress,
            transactions.map { it.encode() },
            object : PhantomServiceCallback<SignAllTransactionsOutput> {
                override fun success(output: SignAllTransactionsOutput) {
                    activeSignSuccess(publicAddress)
                    // This local list shadows the transactions parameter. Each signed transaction
                    // is decoded from Base58 and re-encoded as Base64.
                    val transactions = output.transactions.map { Base64Utils.encode(Base58Utils.decode(it)) }
                    callback.onSigned(transactions)
                }

                override fun failure(errMsg: PhantomServiceError) {
                    callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
                }
            })
    }

    override fun signAndSendTransaction(
        publicAddress: String,
        transaction: ITransactionData,
        callback: TransactionCallback,
        chainId: Long?
    ) {
        if (!supportChains.contains(ConnectManager.chainType)) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }
        if (!connected(publicAddress)) {
            callback.onError(ConnectError.Unauthorized())
            return
        }
        if (transaction !is SolanaTransaction) {
            callback.onError(ConnectError.Params())
            return
        }

        PhantomConnectService.signAndSendTransaction(
            publicAddress,
            transaction.encode(),
            object : PhantomServiceCallback<SignAndSendTransactionOutput> {
                override fun success(output: SignAndSendTransactionOutput) {
                    activeSignSuccess(publicAddress)
                    // The Base58 signature returned by the service is passed on as Base64.
                    val sig = Base64Utils.encode(Base58Utils.decode(output.signature))
                    callback.onTransaction(sig)
                }

                override fun failure(errMsg: PhantomServiceError) {
                    callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
                }
            })
    }

    /**
     * The message string is passed to the service unchanged, and there is no check for an empty
     * message.
     */
    override fun signMessage(publicAddress: String, message: String, callback: SignCallback, chainId: Long?) {
        if (!supportChains.contains(ConnectManager.chainType)) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }
        if (!connected(publicAddress)) {
            callback.onError(ConnectError.Unauthorized())
            return
        }

        PhantomConnectService.signMessage(
            publicAddress,
            message,
            object : PhantomServiceCallback<SignMessageOutput> {
                override fun success(output: SignMessageOutput) {
                    // The signature is re-encoded before activeSignSuccess runs, unlike the
                    // transaction paths, where activeSignSuccess runs first.
                    val signature = Base64Utils.encode(Base58Utils.decode(output.signature))
                    activeSignSuccess(publicAddress)
                    callback.onSigned(signature)
                }

                override fun failure(errMsg: PhantomServiceError) {
                    callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
                }
            })
    }

    override fun signTransaction(publicAddress: String, transaction: ITransactionData, callback: SignCallback, chainId: Long?) {
        if (!supportChains.contains(ConnectManager.chainType)) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }
        if (!connected(publicAddress)) {
            callback.onError(ConnectError.Unauthorized())
            return
        }
        if (transaction !is SolanaTransaction) {
            callback.onError(ConnectError.Params())
            return
        }


        PhantomConnectService.signTransaction(
            publicAddress,
            transaction.encode(),
            object : PhantomServiceCallback<SignTransactionOutput> {
                override fun success(output: SignTransactionOutput) {
                    activeSignSuccess(publicAddress)
                    // The signed transaction is returned as Base64 of the bytes decoded from the
                    // service's Base58 value.
                    callback.onSigned(Base64Utils.encode(Base58Utils.decode(output.transaction)))
                }

                override fun failure(errMsg: PhantomServiceError) {
                    callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
                }
            })
    }

    /**
     * Typed-data signing always reports UnSupportMethod.
     */
    override fun signTypedData(publicAddress: String, data: String, callback: SignCallback, chainId: Long?) {
        callback.onError(ConnectError.UnSupportMethod())
    }

    /**
     * Returns false when no account is stored. The signature is Base64 of the raw bytes, as
     * signMessage hands it back, and only the stored address serves as the public key.
     */
    override fun verify(publicAddress: String, signedMessage: String, originalMessage: String): Boolean {
        val account = AccountDao.getAccount(publicAddress) ?: return false
        // The stored address, decoded from Base58, is the public key, and the secret key is empty;
        // this object is used only for verification.
        val sign = TweetNaclFast.Signature(Base58Utils.decode(account.address), ByteArray(0))
        val sig = Base64Utils.decode(signedMessage)
        // The original message is checked as the UTF-8 bytes of the string, so it must be exactly
        // the string that was signed.
        return sign.detached_verify(originalMessage.toByteArray(), sig)
    }

    /**
     * The Base58 string is parsed into a Transaction before any check, then the typed overload
     * applies the usual checks. The chainId argument is not forwarded.
     */
    override fun signAndSendTransaction(publicAddress: String, transaction: String, callback: TransactionCallback, chainId: Long?) {
        signAndSendTransaction(publicAddress, Transaction.from(Base58Utils.decode(transaction)), callback)
    }

    override fun signTransaction(publicAddress: String, transaction: String, callback: SignCallback, chainId: Long?) {
        signTransaction(publicAddress, Transaction.from(Base58Utils.decode(transaction)), callback)
    }

    override fun signAndSendTransaction(
        publicAddress: String,
        transaction: String,
        feeMode: FeeMode,
        callback: TransactionCallback,
        chainId: Long?
    ) {
        // This overload throws instead of calling the callback, so callers must handle the
        // exception.
        throw UnsupportedOperationException("Not supported")
    }

    override fun signAllTransactions(publicAddress: String, transactions: Array<String>, callback: SignAllCallback, chainId: Long?) {
        // Every string is decoded and parsed up front; then the typed overload checks chain,
        // authorization, emptiness and type.
        signAllTransactions(publicAddress, transactions.map { Transaction.from(Base58Utils.decode(it)) }, callback)
    }

}
