/*
 * Implements IConnectAdapter for EVM wallets over WalletConnect sign sessions. connect starts
 * collecting wcEventModels and creates a pairing URI. It publishes the URI on qrUriModel and, when
 * the wallet app is installed, opens it by deep link. Later calls look in storage for the session
 * whose addresses include the account. They collect events again and send a JSON-RPC request on
 * that session's topic. The file-level job is shared by every instance, so a call on any adapter
 * cancels the collection of the call before: one request waits at a time.
 */
package com.wallet.connect.adapter

import android.content.Intent
import android.net.Uri
import com.alvalix.common.ConnectCallback
import com.alvalix.common.ConnectConfig
import com.alvalix.common.ConnectManager
import com.alvalix.common.DisconnectCallback
import com.alvalix.common.ErrorCallback
import com.alvalix.common.IConnectAdapter
import com.alvalix.common.RequestCallback
import com.alvalix.common.SignAllCallback
import com.alvalix.common.SignCallback
import com.alvalix.common.TransactionCallback
import com.alvalix.common.eip4361.Eip4361Message
import com.alvalix.common.eip4361.Web3jSignatureVerifier
import com.alvalix.common.model.Account
import com.alvalix.common.model.ConnectError
import com.alvalix.common.utils.AppUtils
import com.alvalix.common.utils.ConnectScope
import com.google.gson.Gson
import com.walletconnect.sign.client.Sign
import com.zendetor.base.iaa.FeeMode
import com.zendetor.base.model.ChainType
import com.zendetor.base.model.EIP1559TransactionData
import com.zendetor.base.model.EVMRpcMethod
import com.zendetor.base.model.EVMTransactionUtil
import com.zendetor.base.model.LegacyTransactionData
import com.zendetor.base.model.MobileWCWallet
import com.zendetor.walletconnect.ParticleWalletConnect
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import org.p2p.solanaj.core.ITransactionData
import org.walletconnect.Session
import org.walletconnect.dapp.domain.ParticleSignDappDelegate
import org.walletconnect.impls.WCSessionStore

/** The running collection of WalletConnect events: each call replaces it, the helpers cancel it when done. */
internal var job: Job? = null

abstract class BaseWalletConnectAdapter : IConnectAdapter {

    /**
     * Supplies the package name that connect checks and the scheme used to build the wallet's deep
     * link.
     */
    abstract val mobileWallet: MobileWCWallet

    override val supportChains = listOf(ChainType.EVM)

    /** Approved sessions, keyed by session topic. */
    val storage = WCSessionStore()

    /**
     * replay = 1 keeps the latest pairing URI, so a collector that subscribes after connect still
     * receives it.
     */
    internal val _qrUriModel = MutableSharedFlow<String>(replay = 1)

    /** The pairing URI of each connect, for a QR code. */
    val qrUriModel: SharedFlow<String> = _qrUriModel

    /**
     * An EIP1559TransactionData is mapped with its fee caps and no gas price; anything else is
     * taken as LegacyTransactionData, with gasPrice and no caps. Any other ITransactionData type
     * throws ClassCastException at the cast.
     */
    open fun createTxData(transaction: ITransactionData): Session.TxData {
        return if (transaction is EIP1559TransactionData) {
            Session.TxData(
                transaction.from, transaction.to, transaction.nonce, null, null, transaction.value, transaction.data,
                transaction.type, transaction.maxFeePerGas, transaction.maxPriorityFeePerGas, transaction.chainId, transaction.gasLimit
            )
        } else {
            val trans = transaction as LegacyTransactionData
            Session.TxData(
                trans.from, trans.to, trans.nonce, trans.gasPrice, null, trans.value, trans.data,
                trans.type, null, null, trans.chainId, trans.gasLimit
            )
        }
    }

    private fun collect(onEvent: (Sign.Model) -> Unit) {
        // Cancelling first leaves at most one collection running across all adapters, so an older
        // call stops receiving events.
        job?.cancel()
        // Subscribed before returning, so an answer given at once is not missed.
        job = ConnectScope.launch(start = CoroutineStart.UNDISPATCHED) {
            ParticleSignDappDelegate.wcEventModels.collect { onEvent(it) }
        }
    }

    /**
     * Addresses match ignoring case; if several sessions hold the address, the first one listed is
     * used.
     */
    private fun findSession(publicAddress: String) =
        storage.list().firstOrNull { state -> state.addresses.any { it.equals(publicAddress, true) } }

    private fun sendRequest(
        publicAddress: String,
        method: String,
        params: List<Any>,
        chainId: Long?,
        callback: ErrorCallback,
        onError: (Sign.Model.Error) -> Unit,
        onResponse: (Sign.Model.SessionRequestResponse) -> Unit,
    ) {
        // With no session, the caller gets Disconnected (4900) and no request is sent.
        val session = findSession(publicAddress) ?: return callback.onError(ConnectError.Disconnected())
        // Any Error event ends the wait whatever its topic, while a response counts only on this
        // session's topic. Cancelling before handing over keeps later events from reaching this
        // request.
        collect { event ->
            if (event is Sign.Model.Error) {
                job?.cancel()
                onError(event)
            } else if (event is Sign.Model.SessionRequestResponse && event.topic == session.sessionTopic) {
                job?.cancel()
                onResponse(event)
            }
        }
        // params travels as one JSON array string, so listOf("0xab", "0x1") becomes
        // ["0xab","0x1"]; a null chainId falls back to ConnectManager.chainId.
        ParticleWalletConnect.request(session.sessionTopic, method, Gson().toJson(params), chainId ?: ConnectManager.chainId) {
            job?.cancel()
            onError(it)
        }
    }

    override fun <T : ConnectConfig> connect(config: T?, callback: ConnectCallback) {
        // Collection starts before the pairing is created, so an approval or rejection that
        // follows quickly is still caught.
        collect { event ->
            when (event) {
                is Sign.Model.ApprovedSession -> ConnectApprovedSession(event, this, callback)()
                is Sign.Model.RejectedSession -> ConnectRejectedHandler(callback)()
                is Sign.Model.Error -> ConnectErrorHandler(callback)(event)
                else -> {}
            }
        }
        // Without a pairing URI, connect stops here and neither publishes nor opens anything.
        val pairingUri = ParticleWalletConnect.connect(ConnectErrorHandler(callback)) ?: return
        ConnectScope.launch { PairingUriEmitter(this@BaseWalletConnectAdapter, pairingUri)() }
        // When the wallet app is missing, nothing is opened and only qrUriModel carries the
        // pairing URI.
        if (AppUtils.isAppInstalled(ConnectManager.context, mobileWallet.packageName)) {
            val link = if (mobileWallet.scheme == "wc") pairingUri else "${mobileWallet.scheme}://wc?uri=${Uri.encode(pairingUri)}"
            // NEW_TASK is needed because ConnectManager.context is normally the application
            // context.
            ConnectManager.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    override fun connected(publicAddress: String): Boolean = findSession(publicAddress) != null

    override fun disconnect(publicAddress: String, callback: DisconnectCallback) {
        // Every session holding the address is dropped, matching ignoring case, and onDisconnected
        // is reported even when none matched.
        storage.list().filter { state -> state.addresses.any { it.equals(publicAddress, true) } }.forEach {
            ParticleWalletConnect.disconnect(it.sessionTopic)
            storage.remove(it.sessionTopic)
        }
        callback.onDisconnected()
    }

    /**
     * Addresses are deduplicated as exact strings. Each Account gets this adapter's name, url and
     * icon.
     */
    override fun getAccounts(): List<Account> =
        storage.list().flatMap { it.addresses }.distinct().map { Account(it, name, url, null, listOf(icon)) }

    override fun login(publicAddress: String, message: Eip4361Message, callback: SignCallback) {
        // The message goes out in its toHex form through signMessage, that is, as personal_sign.
        signMessage(publicAddress, message.toHex(), callback)
    }

    override fun request(publicAddress: String, method: String, params: List<Any>?, callback: RequestCallback) {
        // A null params list is sent as an empty array; a JSON-RPC error from the wallet becomes
        // ConnectError.Custom with the wallet's code and message.
        sendRequest(publicAddress, method, params.orEmpty(), null, callback, { RequestMethodErrorLogger(it)() }) {
            when (val result = it.result) {
                is Sign.Model.JsonRpcResponse.JsonRpcResult -> callback.onRequestCallback(result.result)
                is Sign.Model.JsonRpcResponse.JsonRpcError -> callback.onError(ConnectError.Custom(result.code, result.message))
            }
        }
    }

    override fun signMessage(publicAddress: String, message: String, callback: SignCallback, chainId: Long?) {
        // personal_sign takes the message before the address, while signTypedData below sends the
        // address first, as eth_signTypedData_v4 expects.
        sendRequest(publicAddress, EVMRpcMethod.ETH_PERSONAL_SIGN.value, listOf(message, publicAddress), chainId, callback, ::logSignMessageError) {
            when (val result = it.result) {
                is Sign.Model.JsonRpcResponse.JsonRpcResult -> notifyMessageSigned(callback, result)
                is Sign.Model.JsonRpcResponse.JsonRpcError -> notifyMessageError(callback, result)
            }
        }
    }

    override fun signTypedData(publicAddress: String, data: String, callback: SignCallback, chainId: Long?) {
        sendRequest(publicAddress, EVMRpcMethod.ETH_SIGN_TYPE_DATA_V4.value, listOf(publicAddress, data), chainId, callback, ::logSignTypedDataError) {
            notifyTypedDataResult(it, callback)
        }
    }

    override fun signAndSendTransaction(publicAddress: String, transaction: String, callback: TransactionCallback, chainId: Long?) {
        // A raw transaction string is decoded into transaction data and then takes the same path
        // as the overload below.
        signAndSendTransaction(publicAddress, EVMTransactionUtil.decodeTransaction(transaction), callback, chainId)
    }

    override fun signAndSendTransaction(publicAddress: String, transaction: ITransactionData, callback: TransactionCallback, chainId: Long?) {
        // eth_sendTransaction receives one transaction object, built by createTxData.
        sendRequest(publicAddress, EVMRpcMethod.ETH_SEND_TRANSACTION.value, listOf(createTxData(transaction)), chainId, callback, ::logSignAndSendError) {
            when (val result = it.result) {
                is Sign.Model.JsonRpcResponse.JsonRpcResult -> SuccessTransactionNotifier(callback, result)()
                is Sign.Model.JsonRpcResponse.JsonRpcError -> ErrorTransactionNotifier(callback, result)()
            }
        }
    }

    /** Sent through the caller's AA service, which has the wallet sign through this adapter. */
    override fun signAndSendTransaction(publicAddress: String, transaction: String, feeMode: FeeMode, callback: TransactionCallback, chainId: Long?) {
        // Returns at once; the work and its callback run later in ConnectScope.
        ConnectScope.launch { SignAndSendTransactionAction(transaction, feeMode, this@BaseWalletConnectAdapter, publicAddress, callback)() }
    }

    override fun signTransaction(publicAddress: String, transaction: String, callback: SignCallback, chainId: Long?) {
        // Each of these reports 4200 synchronously without contacting the wallet.
        callback.onError(ConnectError.UnSupportMethod())
    }

    override fun signTransaction(publicAddress: String, transaction: ITransactionData, callback: SignCallback, chainId: Long?) {
        callback.onError(ConnectError.UnSupportMethod())
    }

    override fun signAllTransactions(publicAddress: String, transactions: List<ITransactionData>, callback: SignAllCallback, chainId: Long?) {
        callback.onError(ConnectError.UnSupportMethod())
    }

    override fun signAllTransactions(publicAddress: String, transactions: Array<String>, callback: SignAllCallback, chainId: Long?) {
        callback.onError(ConnectError.UnSupportMethod())
    }

    override fun verify(publicAddress: String, signedMessage: String, originalMessage: String): Boolean =
        Web3jSignatureVerifier.verifySignature(publicAddress, signedMessage, originalMessage)
}
