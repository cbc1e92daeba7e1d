/*
 * Adapts the ParticleNetwork auth SDK to the IConnectAdapter and IParticleConnectAdapter
 * contracts, so callers can connect, sign, send and verify through one interface for EVM and
 * Solana. Operations branch on the global ConnectManager.chainType rather than on per-call state.
 * That value decides address validation, message encoding, which methods are rejected and which
 * RPC endpoint is used. Signing calls first pass checkWallet, then forward to the matching
 * ParticleNetwork function and translate its WebServiceCallback into the caller's callback,
 * turning ErrorInfo into a Custom error. Raw JSON-RPC requests bypass the SDK and go through
 * rpcRepository on a coroutine. connect must first leave a logged-in user with a wallet for the
 * current chain type, because checkWallet's connection test reads the SDK login state.
 */
package particle.auth.adapter

import com.alvalix.common.ConnectCallback
import com.alvalix.common.ConnectConfig
import com.alvalix.common.ConnectManager
import com.alvalix.common.DisconnectCallback
import com.alvalix.common.ErrorCallback
import com.alvalix.common.IConnectAdapter
import com.alvalix.common.IParticleConnectAdapter
import com.alvalix.common.RequestCallback
import com.alvalix.common.SignAllCallback
import com.alvalix.common.SignCallback
import com.alvalix.common.TransactionCallback
import com.alvalix.common.eip4361.Eip4361Message
import com.alvalix.common.eip4361.Web3jSignatureVerifier
import com.alvalix.common.model.Account
import com.alvalix.common.model.ConnectError.Custom
import com.alvalix.common.model.ConnectError.Disconnected
import com.alvalix.common.model.ConnectError.DisconnectedError
import com.alvalix.common.model.ConnectError.Params
import com.alvalix.common.model.ConnectError.System
import com.alvalix.common.model.ConnectError.UnSupportChain
import com.alvalix.common.model.ConnectError.UnSupportMethod
import com.alvalix.common.model.ConnectError.UnSupportWallet
import com.alvalix.common.model.WalletReadyState
import com.alvalix.common.repo.RpcRepository
import com.alvalix.common.utils.AddressUtils
import com.alvalix.common.utils.ConnectScope
import com.zendetor.base.ParticleNetwork
import com.zendetor.base.data.ErrorInfo
import com.zendetor.base.data.SignOutput
import com.zendetor.base.data.WalletCreateOutput
import com.zendetor.base.data.WebOutput
import com.zendetor.base.data.WebServiceCallback
import com.zendetor.base.iaa.FeeMode
import com.zendetor.base.model.ChainType
import com.zendetor.base.model.MobileWCWalletName
import com.zendetor.base.model.ResultCallback
import com.zendetor.base.model.UserInfo
import com.zendetor.base.utils.Base58Utils
import com.zendetor.network.ParticleNetworkAuth.createWallet
import com.zendetor.network.ParticleNetworkAuth.fastLogout
import com.zendetor.network.ParticleNetworkAuth.getUserInfo
import com.zendetor.network.ParticleNetworkAuth.isLogin
import com.zendetor.network.ParticleNetworkAuth.login
import com.zendetor.network.ParticleNetworkAuth.openAccountAndSecurity
import com.zendetor.network.ParticleNetworkAuth.signAllTransactions
import com.zendetor.network.ParticleNetworkAuth.signAndSendTransaction
import com.zendetor.network.ParticleNetworkAuth.signMessage
import com.zendetor.network.ParticleNetworkAuth.signMessageUnique
import com.zendetor.network.ParticleNetworkAuth.signTransaction
import com.zendetor.network.ParticleNetworkAuth.signTypedData
import com.zendetor.network.ParticleNetworkAuth.switchChain
import com.zendetor.network.SignTypedDataVersion

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import network.particle.chains.ChainInfo

import org.json.JSONArray
import org.p2p.solanaj.core.ITransactionData
import org.p2p.solanaj.utils.TweetNaclFast
import org.p2p.solanaj.utils.crypto.Base64Utils

/**
 * Holds no login state of its own; each user, wallet and login query reads ParticleNetwork again,
 * so results follow whatever the SDK currently holds.
 */
class ParticleConnectAdapter : IConnectAdapter, IParticleConnectAdapter {
    override val name: String = MobileWCWalletName.Particle.name
    override val icon: String = "https://static.walletsdk.example/wallet-icons/icon.png"
    override val url: String = "https://walletsdk.example"
    /**
     * Only request consults this list. The other methods branch on EVM versus Solana directly
     * instead.
     */
    override val supportChains = listOf(ChainType.EVM, ChainType.Solana)
    override val readyState = WalletReadyState.Loadable

    /**
     * Chosen once when the adapter is built, from the chain type at that moment: Solana gets the
     * Solana endpoint and any other type gets the EVM one. A later change of
     * ConnectManager.chainType does not move request to another endpoint.
     */
    private val rpcRepository: RpcRepository = if (ConnectManager.chainType == ChainType.Solana) {
        RpcRepository("https://rpc.walletsdk.example/solana/")
    } else {
        RpcRepository("https://rpc.walletsdk.example/evm-chain/")
    }

    /**
     * Gate that the signing and sending methods run before calling the SDK. It tests the address
     * format for the active chain type first, then the connection, reports the first failure
     * through callback and returns false so the caller stops. With Solana active, an address
     * AddressUtils does not accept as Solana yields UnSupportWallet even when the user is logged
     * in.
     */
    private fun checkWallet(publicAddress: String, callback: ErrorCallback): Boolean {
        if (ConnectManager.chainType == ChainType.Solana) {
            if (!AddressUtils.isSolanaAddress(publicAddress)) {
                callback.onError(UnSupportWallet())
                return false
            }
        } else {
            if (!AddressUtils.isEVMAddress(publicAddress)) {
                callback.onError(UnSupportWallet())
                return false
            }
        }

        // Reached only after the format test passes; connected(publicAddress) answers from the SDK
        // login state, so a logged-out session gives Disconnected.
        if (!connected(publicAddress)) {
            callback.onError(Disconnected())
            return false
        }
        return true
    }

    /**
     * Three paths: with no stored user the login flow runs; a user with a wallet for the current
     * chain type connects at once; a user without one has a wallet created first. Each path
     * reports the same Account shape, built from the wallet's publicAddress plus this adapter's
     * name, url and icon.
     */
    override fun <T: ConnectConfig> connect(config: T?, callback: ConnectCallback) {
        val userInfo = ParticleNetwork.getUserInfo()
        if (userInfo == null) {
            // A null config, or one of another ConnectConfig type, falls back to a default
            // ParticleConnectConfig instead of failing.
            val particleConfig = config as? ParticleConnectConfig ?: ParticleConnectConfig()
            ParticleNetwork.login(
                particleConfig.loginType,
                particleConfig.phoneOrEmailAccount,
                particleConfig.supportAuthTypeValues,
                particleConfig.prompt,
                object : WebServiceCallback<UserInfo> {
                    override fun failure(errMsg: ErrorInfo) {
                        callback.onError(Custom(errMsg.code, errMsg.message))
                    }

                    override fun success(output: UserInfo) {
                        // The UserInfo passed to success is not used; user and wallet are read
                        // back from the SDK, and the non-null assertions throw if either is
                        // missing after login.
                        val userInfo = ParticleNetwork.getUserInfo()!!
                        val wallet = userInfo.getWallet(ConnectManager.chainType)!!
                        callback.onConnected(
                            Account(
                                wallet.publicAddress,
                                name,
                                url,
                                null,
                                listOf(icon)
                            )
                        )
                    }
                }
            )
        } else {
            val wallet = userInfo.getWallet(ConnectManager.chainType)
            if (wallet != null) {
                callback.onConnected(Account(wallet.publicAddress, name, url, null, listOf(icon)))
            } else {
                // Wallet creation targets ChainInfo.ethereum for EVM and ChainInfo.solana for any
                // other chain type.
                val chainInfo = if (ConnectManager.chainType == ChainType.EVM)
                    ChainInfo.ethereum else ChainInfo.solana
                ParticleNetwork.createWallet(
                    chainInfo, object : WebServiceCallback<WalletCreateOutput> {
                        override fun failure(errMsg: ErrorInfo) {
                            callback.onError(Custom(errMsg.code, errMsg.message))
                        }
                        override fun success(output: WalletCreateOutput) {
                            // Same read-back as after login: the new wallet is looked up again
                            // from the SDK rather than taken from output.
                            val userInfo = ParticleNetwork.getUserInfo()!!
                            val wallet = userInfo.getWallet(ConnectManager.chainType)!!
                            callback.onConnected(Account(wallet.publicAddress, name, url, null, listOf(icon)))
                        }
                    }
                )
            }
        }
    }


    fun connected(): Boolean {
        return ParticleNetwork.isLogin()
    }

    /**
     * Returns the SDK login state; checkWallet relies on this for its Disconnected decision.
     */
    override fun connected(publicAddress: String): Boolean {
        return ParticleNetwork.isLogin()
    }

    /**
     * When no user is logged in, the logout call is skipped and success is reported anyway, so
     * calling this twice reports onDisconnected both times.
     */
    override fun disconnect(publicAddress: String, callback: DisconnectCallback) {
        if (!ParticleNetwork.isLogin()) {
            callback.onDisconnected()
            return
        }

        ParticleNetwork.fastLogout(object : ResultCallback {
            override fun failure() {
                callback.onError(DisconnectedError())
            }

            override fun success() {
                callback.onDisconnected()
            }

        })
    }

    /**
     * return all accounts of the current chain type
     */
    override fun getAccounts(): List<Account> {
        val userInfo = ParticleNetwork.getUserInfo()
        if (userInfo != null) {
            // Wallets are matched by comparing chainName with the chain type's value string, so
            // wallets of other chain types are left out; with no logged-in user the list is empty.
            return userInfo.wallets
                .filter { it.chainName == ConnectManager.chainType.value }
                .map {
                    Account(
                        it.publicAddress,
                        name, url, null, listOf(icon)
                    )
                }
        }
        return listOf()
    }

    override fun getUserInfo(): UserInfo? {
        return ParticleNetwork.getUserInfo()
    }

    /**
     * sign In with Ethereum (eip-4361)
     */
    override fun login(publicAddress: String, message: Eip4361Message, callback: SignCallback) {
        // The EIP-4361 message is encoded as Base58 under Solana and as hex otherwise, then signed
        // through signMessage, so the same wallet checks and error mapping apply.
        val signMsg = if (ConnectManager.chainType == ChainType.Solana) message.toBase58() else message.toHex()
        signMessage(publicAddress, signMsg, callback)
    }

    /**
     * open the account and security page
     */
    override fun openAccountAndSecurity(callback: WebServiceCallback<WebOutput>?) {
        ParticleNetwork.openAccountAndSecurity(callback)
    }



    /**
     * Sends a raw JSON-RPC call to rpcRepository instead of the SDK. It does not run checkWallet,
     * so no login is needed.
     */
    override fun request(publicAddress: String, method: String, params: List<Any>?, callback: RequestCallback) {
        if (!supportChains.contains(ConnectManager.chainType)) {
            callback.onError(UnSupportChain())
            return
        }
        // The network call runs on the IO dispatcher in ConnectScope, and every outcome is
        // switched to the main dispatcher before the callback fires, so callers may update UI from
        // it.
        ConnectScope.launch(Dispatchers.IO) {
            try {
                // A null params list is sent as an empty list.
                val response = rpcRepository.rpc(method = method, params = params ?: listOf())
                withContext(Dispatchers.Main) {
                    if (response.error != null) {
                        // An RPC error object takes precedence over result; its code is narrowed
                        // to Int for Custom.
                        callback.onError(Custom(response.error.code.toInt(), response.error.message))
                    } else {
                        callback.onRequestCallback(response.result)
                    }
                }
            } catch (e: Exception) {
                // Any exception from the call, such as a network failure, becomes a System error
                // instead of escaping the coroutine.
                withContext(Dispatchers.Main) { callback.onError(System(e)) }
            }
        }
    }


    /**
     * Solana-only batch signing. After checkWallet, EVM gets UnSupportMethod and an empty list
     * gets Params before the SDK is asked. Each transaction is encoded to its string form before
     * sending.
     */
    override fun signAllTransactions(
        publicAddress: String,
        transactions: List<ITransactionData>,
        callback: SignAllCallback,
        chainId: Long?
    ) {
        if (!checkWallet(publicAddress, callback)) return

        if (ConnectManager.chainType == ChainType.EVM) {
            callback.onError(UnSupportMethod())
            return
        }
        if (transactions.isEmpty()) {
            callback.onError(Params())
            return
        }
        ParticleNetwork.signAllTransactions(
            transactions.map { it.encode() },
            object : WebServiceCallback<SignOutput> {
                override fun failure(errMsg: ErrorInfo) {
                    callback.onError(Custom(
                        errMsg.code,
                        errMsg.message,
                    ))
                }

                override fun success(output: SignOutput) {
                    // The signature field holds a JSON array. One entry is read per input
                    // transaction, so for three inputs indices 0, 1 and 2 are read in turn and the
                    // result keeps the input order.
                    val jsonArray = JSONArray(output.signature!!)
                    val result = mutableListOf<String>()
                    for (index in transactions.indices) {
                        result.add(jsonArray.opt(index).toString())
                    }
                    callback.onSigned(result)
                }
            })
    }

    /**
     * Same flow as the ITransactionData overload, for transactions that are already encoded
     * strings.
     */
    override fun signAllTransactions(publicAddress: String, transactions: Array<String>, callback: SignAllCallback, chainId: Long?) {
        if (!checkWallet(publicAddress, callback)) return

        if (ConnectManager.chainType == ChainType.EVM) {
            callback.onError(UnSupportMethod())
            return
        }
        if (transactions.isEmpty()) {
            callback.onError(Params())
            return
        }
        ParticleNetwork.signAllTransactions(
            transactions.toList(),
            object : WebServiceCallback<SignOutput> {
                override fun failure(errMsg: ErrorInfo) {
                    callback.onError(Custom(
                        errMsg.code,
                        errMsg.message,
                    ))
                }

                override fun success(output: SignOutput) {
                    val jsonArray = JSONArray(output.signature!!)
                    val result = mutableListOf<String>()
                    for (index in transactions.indices) {
                        result.add(jsonArray.opt(index).toString())
                    }
                    callback.onSigned(result)
                }
            })
    }

    /**
     * Sign-and-send for either chain type. Only the address and connection checks apply, and
     * chainId is forwarded as the SDK's last argument.
     */
    override fun signAndSendTransaction(
        publicAddress: String,
        transaction: String,
        callback: TransactionCallback,
        chainId: Long?,
    ) {
        if (!checkWallet(publicAddress, callback)) return
        ParticleNetwork.signAndSendTransaction(
            transaction,
            object : WebServiceCallback<SignOutput> {
                override fun failure(errMsg: ErrorInfo) {
                    callback.onError(Custom(
                        errMsg.code,
                        errMsg.message,
                    ))
                }

                override fun success(output: SignOutput) {
                    // The signature is passed on as is, without the non-null assertion the sign
                    // methods use.
                    callback.onTransaction(output.signature)
                }
            }, chainId)
    }

    /**
     * Variant that forwards feeMode as the SDK's last argument in place of chainId.
     */
    override fun signAndSendTransaction(publicAddress: String, transaction: String, feeMode: FeeMode, callback: TransactionCallback, chainId: Long?) {
        if (!checkWallet(publicAddress, callback)) return
        ParticleNetwork.signAndSendTransaction(
            transaction,
            object : WebServiceCallback<SignOutput> {
                override fun failure(errMsg: ErrorInfo) {
                    callback.onError(Custom(
                        errMsg.code,
                        errMsg.message,
                    ))
                }

                override fun success(output: SignOutput) {
                    callback.onTransaction(output.signature)
                }
            }, feeMode)
    }

    @Deprecated("use signAndSendTransaction(transaction:String)")
    override fun signAndSendTransaction(publicAddress: String, transaction: ITransactionData, callback: TransactionCallback, chainId: Long?) {
        // Encodes the transaction and delegates, so checks and callbacks come from the string
        // overload.
        signAndSendTransaction(publicAddress, transaction.encode(), callback, chainId)
    }

    /**
     *  Signs the provided data for the requested public address.
     */
    override fun signMessage(publicAddress: String, message: String, callback: SignCallback, chainId: Long?) {
        // Allowed for both chain types; the message reaches the SDK unchanged, together with
        // chainId.
        if (!checkWallet(publicAddress, callback)) return

        ParticleNetwork.signMessage(
            message,
            object : WebServiceCallback<SignOutput> {
                override fun failure(errMsg: ErrorInfo) {
                    callback.onError(Custom(
                        errMsg.code,
                        errMsg.message,
                    ))
                }

                override fun success(output: SignOutput) {
                    // The assertion throws if the SDK reports success without a signature.
                    callback.onSigned(output.signature!!)
                }
            }, chainId)
    }

    /**
     * Same checks and error mapping as signMessage, but calls the SDK's signMessageUnique and
     * takes no chainId.
     */
    override fun signMessageUnique(publicAddress: String, message: String, callback: SignCallback) {
        if (!checkWallet(publicAddress, callback)) return

        ParticleNetwork.signMessageUnique(
            message,
            object : WebServiceCallback<SignOutput> {
                override fun failure(errMsg: ErrorInfo) {
                    callback.onError(Custom(
                        errMsg.code,
                        errMsg.message,
                    ))
                }

                override fun success(output: SignOutput) {
                    callback.onSigned(output.signature!!)
                }
            })
    }


    /**
     * Signing without sending is allowed only under Solana; EVM is rejected after the wallet
     * checks.
     */
    override fun signTransaction(publicAddress: String, transaction: String, callback: SignCallback, chainId: Long?) {
        if (!checkWallet(publicAddress, callback)) return

        if (ConnectManager.chainType == ChainType.EVM) {
            callback.onError(UnSupportMethod())
            return
        }
        ParticleNetwork.signTransaction(
            transaction,
            object : WebServiceCallback<SignOutput> {
                override fun failure(errMsg: ErrorInfo) {
                    callback.onError(Custom(
                        errMsg.code,
                        errMsg.message,
                    ))
                }

                override fun success(output: SignOutput) {
                    callback.onSigned(output.signature!!)
                }
            })

    }

    override fun signTransaction(publicAddress: String, transaction: ITransactionData, callback: SignCallback, chainId: Long?) {
        // Encodes the transaction and calls the string overload without passing chainId.
        signTransaction(publicAddress, transaction.encode(), callback)
    }

    /**
     * Signs the EIP-712 (version 4),  typed data for the requested public address.
     */
    override fun signTypedData(publicAddress: String, data: String, callback: SignCallback, chainId: Long?) {
        // EVM-only: Solana is rejected after the wallet checks, and the data is signed as typed
        // data version V4.
        if (!checkWallet(publicAddress, callback)) return

        if (ConnectManager.chainType == ChainType.Solana) {
            callback.onError(UnSupportMethod())
            return
        }
        ParticleNetwork.signTypedData(
            data,
            SignTypedDataVersion.V4,
            object : WebServiceCallback<SignOutput> {
                override fun failure(errMsg: ErrorInfo) {
                    callback.onError(Custom(
                        errMsg.code,
                        errMsg.message,
                    ))
                }

                override fun success(output: SignOutput) {
                    callback.onSigned(output.signature!!)
                }
            })
    }

    /**
     * Mirrors signTypedData but requests SignTypedDataVersion.V4Unique.
     */
    override fun signTypedDataUnique(publicAddress: String, data: String, callback: SignCallback) {
        if (!checkWallet(publicAddress, callback)) return

        if (ConnectManager.chainType == ChainType.Solana) {
            callback.onError(UnSupportMethod())
            return
        }
        ParticleNetwork.signTypedData(
            data,
            SignTypedDataVersion.V4Unique,
            object : WebServiceCallback<SignOutput> {
                override fun failure(errMsg: ErrorInfo) {
                    callback.onError(Custom(
                        errMsg.code,
                        errMsg.message,
                    ))
                }

                override fun success(output: SignOutput) {
                    callback.onSigned(output.signature!!)
                }
            })
    }

    override fun switchChain(chain: ChainInfo, callback: ResultCallback) {
        // Passes the chain and callback straight to the SDK, with no address or login check here.
        ParticleNetwork.switchChain(chain, callback)
    }

    /**
     * Local check with no SDK call. The scheme is chosen from the address, not from
     * ConnectManager.chainType. EVM addresses go to Web3jSignatureVerifier. Any other address is
     * treated as a Base58 Ed25519 public key, and its Base64-decoded detached signature is checked
     * against the UTF-8 bytes of originalMessage.
     */
    override fun verify(publicAddress: String, signedMessage: String, originalMessage: String): Boolean {
        return if (AddressUtils.isEVMAddress(publicAddress)) {
            Web3jSignatureVerifier.verifySignature(publicAddress, signedMessage, originalMessage)
        } else {
            TweetNaclFast.Signature(Base58Utils.decode(publicAddress), byteArrayOf())
                .detached_verify(originalMessage.toByteArray(), Base64Utils.decode(signedMessage))
        }
    }
}
