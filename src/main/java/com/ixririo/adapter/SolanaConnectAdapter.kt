/*
 * Runs a local Solana wallet whose keypairs are created, imported and removed through
 * AccountStorage and then used to sign messages and transactions. Each signing or RPC entry point
 * first checks that ConnectManager.chainType is a supported chain and that an account is stored
 * for the address. It then does the work in ConnectScope on Dispatchers.IO and reports back on
 * Dispatchers.Main through the given callback. Keys are stored as the Base58 form of the secret
 * key, and each operation rebuilds a SolanaAccount from that string. The String-typed transaction
 * overloads Base58-decode and parse their input, then delegate to the ITransactionData overloads.
 */
package com.ixririo.adapter

import com.alvalix.common.ConnectCallback
import com.alvalix.common.ConnectConfig
import com.alvalix.common.ConnectManager
import com.alvalix.common.DisconnectCallback
import com.alvalix.common.IConnectAdapter
import com.alvalix.common.ILocalAdapter
import com.alvalix.common.RequestCallback
import com.alvalix.common.SignAllCallback
import com.alvalix.common.SignCallback
import com.alvalix.common.TransactionCallback
import com.alvalix.common.activeConnectSuccess
import com.alvalix.common.activeSignSuccess
import com.alvalix.common.eip4361.Eip4361Message
import com.alvalix.common.model.Account
import com.alvalix.common.model.ConnectError
import com.alvalix.common.model.WalletImportedException
import com.alvalix.common.model.WalletReadyState
import com.alvalix.common.utils.ConnectScope
import com.zendetor.base.iaa.FeeMode
import com.zendetor.base.model.ChainType
import com.zendetor.base.model.MobileWCWalletName
import com.ixririo.adapter.utils.AccountStorage
import com.ixririo.adapter.utils.RpcRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.bitcoinj.core.Base58
import org.p2p.solanaj.core.Account as SolanaAccount
import org.p2p.solanaj.core.ITransactionData
import org.p2p.solanaj.core.MnemonicUtils
import org.p2p.solanaj.core.SolanaTransaction
import org.p2p.solanaj.core.Transaction
import org.p2p.solanaj.utils.TweetNaclFast
import org.p2p.solanaj.utils.crypto.Base58Utils
import org.p2p.solanaj.utils.crypto.Base64Utils

/**
 * Holds no account state of its own: every lookup goes through AccountStorage, which is reached
 * statically, so any instances of this adapter see the same stored wallets.
 */
class SolanaConnectAdapter(private val rpcUrl: String? = null) : IConnectAdapter, ILocalAdapter {
    override val name = MobileWCWalletName.SolanaConnect.name
    override val icon = "https://static.wallet.example/wallet-icons/Solana.png"
    override val url = ""
    /**
     * Solana is the only entry, so every chain guard below and readyState pass only when
     * ConnectManager.chainType is Solana.
     */
    override val supportChains = listOf(
        ChainType.Solana
    )

    /**
     * Built on first use by request or signAndSendTransaction; a null rpcUrl falls back to the
     * built-in endpoint.
     */
    private val rpcRepository: RpcRepository by lazy { RpcRepository(rpcUrl ?: "https://rpc.wallet.example/solana/") }

    /**
     * config is not read; each call generates a fresh mnemonic, so connect always yields a new
     * wallet rather than reopening a stored one.
     */
    override fun <T> connect(config: T?, callback: ConnectCallback) where T : ConnectConfig {
        try {
            ConnectScope.launch(Dispatchers.IO) {
                val mnemonic = MnemonicUtils.generateMnemonic()
                // Derives BIP44 account index 0, the same derivation importWalletFromMnemonic
                // uses, so re-importing this mnemonic gives the same address.
                val account = SolanaAccount.fromBip44Mnemonic(mnemonic, 0)
                val publicAddress = account.publicKey.toBase58()
                // Words are joined with single spaces, matching the split(" ") in
                // importWalletFromMnemonic.
                val result = Account(publicAddress, name, icon = listOf(icon), mnemonic = mnemonic.joinToString(" "))
                // Saved before the callback runs, so connected(publicAddress) is already true when
                // onConnected fires.
                AccountStorage.saveAccount(publicAddress, Base58Utils.encode(account.secretKey), result.mnemonic)

                withContext(Dispatchers.Main) {
                    activeConnectSuccess(publicAddress)
                    callback.onConnected(result)
                }
            }
        } catch (e: Exception) {
            callback.onError(ConnectError.System(e))
        }
    }

    /**
     * True only when keys for the address are in local storage; there is no session to check.
     */
    override fun connected(publicAddress: String): Boolean {
        return AccountStorage.hasAccount(publicAddress)
    }

    /**
     * Deleting the stored keys is the whole disconnect, so the wallet can only come back through
     * an import.
     */
    override fun disconnect(publicAddress: String, callback: DisconnectCallback) {
        AccountStorage.removeAccount(publicAddress)
        callback.onDisconnected()
    }

    /**
     * Returns the stored Base58 secret key, or null when the address has no stored account.
     */
    override suspend fun exportWalletPrivateKey(address: String): String? {
        return withContext(Dispatchers.IO) {
            return@withContext AccountStorage.getAccount(address)?.privateKey
        }
    }

    /**
     * Rebuilds the list from storage on every call, in the order loadAccounts returns them.
     */
    override fun getAccounts(): List<Account> {
        return mutableListOf<Account>().also {
            AccountStorage.loadAccounts().forEach { storeAccount ->
                it.add(Account(storeAccount.publicKey, name, icon = listOf(icon), mnemonic = storeAccount.mnemonic))
            }
        }
    }

    /**
     * Reported as Loadable whenever the active chain is supported, with no further checks.
     */
    override val readyState: WalletReadyState get() {
        return if (supportChains.contains(ConnectManager.chainType)) {
            WalletReadyState.Loadable
        } else {
            WalletReadyState.Unsupported
        }
    }

    override suspend fun importWalletFromMnemonic(mnemonic: String): Account {
        return withContext(Dispatchers.IO) {
            // The phrase must be separated by single spaces; each token is passed on as one word.
            val account = SolanaAccount.fromBip44Mnemonic(mnemonic.split(" "), 0)
            val publicAddress = account.publicKey.toBase58()
            // A duplicate address throws WalletImportedException before anything is written, so
            // the existing record stays as it was.
            if (AccountStorage.hasAccount(publicAddress)) {
                throw WalletImportedException()
            }
            AccountStorage.saveAccount(publicAddress, Base58Utils.encode(account.secretKey), mnemonic)
            return@withContext Account(publicAddress, name, icon = listOf(icon))
        }
    }

    override suspend fun importWalletFromPrivateKey(privateKey: String): Account {
        return withContext(Dispatchers.IO) {
            // The Base58 private key is decoded to raw bytes to rebuild the keypair.
            val account = SolanaAccount(Base58Utils.decode(privateKey))
            val publicAddress = account.publicKey.toBase58()
            if (AccountStorage.hasAccount(publicAddress)) {
                throw WalletImportedException()
            }
            // No mnemonic is passed here, unlike the mnemonic import.
            AccountStorage.saveAccount(publicAddress, Base58Utils.encode(account.secretKey))
            return@withContext Account(publicAddress, name, icon = listOf(icon))
        }
    }

    override fun login(publicAddress: String, message: Eip4361Message, callback: SignCallback) {
        // The EIP-4361 message is Base58-encoded because signMessage Base58-decodes its message
        // before signing.
        signMessage(publicAddress, message.toBase58(), callback)
    }

    /**
     * Forwards an arbitrary RPC method and params; the stored account only gates access and its
     * key is not used.
     */
    override fun request(publicAddress: String, method: String, params: List<Any>?, callback: RequestCallback) {
        if (!supportChains.contains(ConnectManager.chainType)) {
            return callback.onError(ConnectError.UnSupportChain())
        }
        AccountStorage.getAccount(publicAddress) ?: return callback.onError(ConnectError.Unauthorized())

        ConnectScope.launch(Dispatchers.IO) {
            try {
                val response = rpcRepository.rpc(method, params)

                withContext(Dispatchers.Main) {
                    if (response.error != null) {
                        // The node's error code is narrowed to Int for ConnectError.Custom.
                        callback.onError(ConnectError.Custom(response.error.code.toInt(), response.error.message))
                    } else {
                        callback.onRequestCallback(response.result)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { callback.onError(ConnectError.System(e)) }
            }
        }
    }

    override fun signAllTransactions(
        publicAddress: String,
        transactions: List<ITransactionData>,
        callback: SignAllCallback,
        chainId: Long?
    ) {
        if (!supportChains.contains(ConnectManager.chainType)) {
            return callback.onError(ConnectError.UnSupportChain())
        }

        val account = AccountStorage.getAccount(publicAddress) ?: return callback.onError(ConnectError.Unauthorized())

        // An empty batch is rejected before any key is decoded.
        if (transactions.isEmpty()) return callback.onError(ConnectError.Params())

        // One transaction of another type rejects the whole batch with a Params error.
        val isAllSolanaTransaction = transactions.all {
            it is SolanaTransaction
        }
        if (!isAllSolanaTransaction) {
            return callback.onError(ConnectError.Params())
        }

        ConnectScope.launch(Dispatchers.IO) {
            try {
                val result = mutableListOf<String>().also {
                    // Signs in input order and returns Base64 serializations in that same order;
                    // an exception on any transaction skips onSigned and reports a single System
                    // error.
                    it += transactions.map { tx ->
                        val solanaTransaction = tx as SolanaTransaction
                        // The secret key is decoded again for each transaction in the batch.
                        solanaTransaction.sign(SolanaAccount(Base58Utils.decode(account.privateKey)))
                        Base64Utils.encode(solanaTransaction.serialize())
                    }
                }

                withContext(Dispatchers.Main) {
                    activeSignSuccess(publicAddress)
                    callback.onSigned(result)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) { callback.onError(ConnectError.System(e)) }
            }
        }
    }

    override fun signAndSendTransaction(
        publicAddress: String,
        transaction: ITransactionData,
        callback: TransactionCallback,
        chainId: Long?
    ) {
        if (!supportChains.contains(ConnectManager.chainType)) {
            return callback.onError(ConnectError.UnSupportChain())
        }

        val account = AccountStorage.getAccount(publicAddress) ?: return callback.onError(ConnectError.Unauthorized())

        // The type check lets transaction be used as a SolanaTransaction in the coroutine below.
        if (transaction !is SolanaTransaction) return callback.onError(ConnectError.Params())

        ConnectScope.launch(Dispatchers.IO) {
            try {
                transaction.partialSign(SolanaAccount(Base58Utils.decode(account.privateKey)))
                val serialize = Base64Utils.encode(transaction.serialize())
                // The node receives the signed transaction as a Base64 string.
                val response = rpcRepository.sendTransaction(serialize)
                withContext(Dispatchers.Main) {
                    if (response.error != null) {
                        callback.onError(ConnectError.Custom(response.error.code.toInt(), response.error.message))
                    } else {
                        // Activity is recorded only after the node returns no error.
                        activeSignSuccess(publicAddress)
                        callback.onTransaction(response.result)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { callback.onError(ConnectError.System(e)) }
            }
        }
    }

    override fun signMessage(publicAddress: String, message: String, callback: SignCallback, chainId: Long?) {
        if (!supportChains.contains(ConnectManager.chainType)) {
            return callback.onError(ConnectError.UnSupportChain())
        }
        val account = AccountStorage.getAccount(publicAddress) ?: return callback.onError(ConnectError.Unauthorized())

        ConnectScope.launch(Dispatchers.IO) {
            try {
                // The signer is built from both halves of the stored keypair, each Base58-decoded.
                val signer = TweetNaclFast.Signature(Base58Utils.decode(account.publicKey), Base58Utils.decode(account.privateKey))
                // The message comes Base58-encoded; the result is the Base58 signature wrapped in Base64.
                val signMsg = signer.detached(Base58Utils.decode(message))
                // For example, the 64-byte detached signature becomes a Base58 string, and the
                // text of that string is then Base64-encoded; verify undoes these two steps in
                // reverse.
                val result = Base64Utils.encodeFromString(Base58Utils.encode(signMsg))
                withContext(Dispatchers.Main) {
                    activeSignSuccess(publicAddress)
                    callback.onSigned(result)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { callback.onError(ConnectError.System(e)) }
            }
        }
    }

    override fun signTransaction(
        publicAddress: String,
        transaction: ITransactionData,
        callback: SignCallback,
        chainId: Long?
    ) {
        if (!supportChains.contains(ConnectManager.chainType)) {
            return callback.onError(ConnectError.UnSupportChain())
        }
        val account = AccountStorage.getAccount(publicAddress) ?: return callback.onError(ConnectError.Unauthorized())

        if (transaction !is SolanaTransaction) return callback.onError(ConnectError.Params())

        ConnectScope.launch(Dispatchers.IO) {
            try {
                transaction.sign(SolanaAccount(Base58Utils.decode(account.privateKey)))
                val serialize = Base64Utils.encode(transaction.serialize())
                withContext(Dispatchers.Main) {
                    activeSignSuccess(publicAddress)
                    callback.onSigned(serialize)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) { callback.onError(ConnectError.System(e)) }
            }
        }
    }

    /**
     * Typed-data signing is not offered by this adapter; every call ends in UnSupportMethod.
     */
    override fun signTypedData(publicAddress: String, data: String, callback: SignCallback, chainId: Long?) {
        return callback.onError(ConnectError.UnSupportMethod())
    }

    /**
     * Returns false when the address has no stored account, without touching the signature.
     */
    override fun verify(publicAddress: String, signedMessage: String, originalMessage: String): Boolean {
        val account = AccountStorage.getAccount(publicAddress) ?: return false
        val signer = TweetNaclFast.Signature(Base58Utils.decode(account.publicKey), Base58Utils.decode(account.privateKey))
        // The message bytes come from String.toByteArray, and the signature is unwrapped as Base64
        // text, then Base58-decoded to raw bytes.
        return signer.detached_verify(
            originalMessage.toByteArray(),
            Base58.decode(Base64Utils.decodeToString(signedMessage))
        )
    }

    override fun signTransaction(
        publicAddress: String,
        transaction: String,
        callback: SignCallback,
        chainId: Long?
    ) {
        // Decoding and parsing run on the caller's thread, so a malformed string throws here
        // instead of reaching the callback; chainId is not passed on.
        signTransaction(publicAddress, Transaction.from(Base58Utils.decode(transaction)), callback)
    }

    override fun signAndSendTransaction(
        publicAddress: String,
        transaction: String,
        callback: TransactionCallback,
        chainId: Long?
    ) {
        // Same conversion as the String signTransaction overload, so a malformed string throws
        // before any callback.
        signAndSendTransaction(publicAddress, Transaction.from(Base58Utils.decode(transaction)), callback)
    }

    override fun signAndSendTransaction(
        publicAddress: String,
        transaction: String,
        feeMode: FeeMode,
        callback: TransactionCallback,
        chainId: Long?
    ) {
        // Throws to the caller instead of reporting through the callback.
        throw UnsupportedOperationException("not supported")
    }

    override fun signAllTransactions(
        publicAddress: String,
        transactions: Array<String>,
        callback: SignAllCallback,
        chainId: Long?
    ) {
        // Every string is decoded and parsed up front; one bad entry throws before any signing
        // starts.
        val list = mutableListOf<ITransactionData>().also {
            transactions.forEach { tx -> it += Transaction.from(Base58Utils.decode(tx)) }
        }
        // The parsed list goes through the same checks as a directly supplied batch, and the call
        // has no chain id argument.
        signAllTransactions(publicAddress, list, callback)
    }
}
