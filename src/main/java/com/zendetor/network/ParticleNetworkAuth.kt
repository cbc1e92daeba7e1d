/*
 * Exposes login, logout, wallet, chain-switching and signing operations as extension functions on
 * ParticleNetwork. The logged-in user is a record stored as JSON under the "user_info" preference
 * key. Most operations put a callback in AuthWebHelper.pendingCallback and then start WebActivity
 * with a WebType, so the result arrives later from that web flow. That single shared slot is
 * overwritten by each new flow, so a second flow started before the first reports replaces the
 * first callback. A few calls go to the network directly: fetchUserSimpleInfo, the fast logout
 * POST over OkHttp, and the AA service for smart-account sends.
 */
package com.zendetor.network

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.google.gson.Gson
import com.zendetor.base.ParticleNetwork
import com.zendetor.base.ThemeEnum
import com.zendetor.base.analytics.AnalyticsAction
import com.zendetor.base.analytics.AnalyticsService
import com.zendetor.base.browser.utils.auth.BrowserUtils
import com.zendetor.base.data.ErrorInfo
import com.zendetor.base.data.SignOutput
import com.zendetor.base.data.WalletCreateOutput
import com.zendetor.base.data.WebOutput
import com.zendetor.base.data.WebServiceCallback
import com.zendetor.base.ext.isEmail
import com.zendetor.base.ext.isPhone
import com.zendetor.base.iaa.FeeMode
import com.zendetor.base.iaa.FeeModeNative
import com.zendetor.base.iaa.MessageSigner
import com.zendetor.base.isSupportedERC4337
import com.zendetor.base.model.ChainType
import com.zendetor.base.model.LoginAuthorization
import com.zendetor.base.model.LoginPrompt
import com.zendetor.base.model.LoginType
import com.zendetor.base.model.ResultCallback
import com.zendetor.base.model.SecurityAccount
import com.zendetor.base.model.SecurityAccountResp
import com.zendetor.base.model.SmartAccountInfo
import com.zendetor.base.model.SupportAuthType
import com.zendetor.base.model.UserInfo
import com.zendetor.base.utils.PrefUtils
import com.zendetor.network.controller.WebActivity
import com.zendetor.network.controller.WebParams
import com.zendetor.network.controller.WebType
import com.zendetor.network.service.model.SignInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.particle.chains.ChainInfo
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

object ParticleNetworkAuth {

    /**
     * Theme for the web auth pages. Only setWebAuthConfig writes it, and it stays null until that
     * is called.
     */
    internal var appearence: ThemeEnum? = null
        private set

    /**
     * Whether web auth pages should show the wallet. It is false until setWebAuthConfig sets it.
     */
    internal var isDisplayWallet: Boolean = false
        private set

    /**
     * Only writes the two fields above; it starts no flow and needs no login.
     */
    @JvmStatic
    fun ParticleNetwork.setWebAuthConfig(
        displayWallet: Boolean,
        appearenceTheme: ThemeEnum
    ) {
        this@ParticleNetworkAuth.isDisplayWallet = displayWallet
        this@ParticleNetworkAuth.appearence = appearenceTheme
    }

    /**
     * Decodes the stored JSON on every call, with no cache. A missing or empty string gives null,
     * and JSON that Gson cannot parse is logged and also gives null, so a corrupt record reads the
     * same as being logged out.
     */
    @JvmStatic
    fun ParticleNetwork.getUserInfo(): UserInfo? {
        val userInfo = PrefUtils.getSettingString("user_info", "")
        return if (userInfo.isNullOrEmpty()) {
            null
        } else {
            try {
                GsonUtils.fromJson(userInfo, UserInfo::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    /**
     * Fetches the current security account with the stored token, writes it into the stored user
     * record and returns the re-read record. With no stored user, getUserInfo()!! throws inside
     * the outer try, so the result is null rather than a crash. Any network or parse failure also
     * gives null.
     */
    @JvmStatic
    suspend fun ParticleNetwork.isLoginAsync(): UserInfo? = try {
        val securityAccountResp: SecurityAccountResp = ApiClient.apiService.fetchUserSimpleInfo(
            ParticleNetwork.getProjectAppUUID(),
            getUserInfo()!!.token
        )
        // Reads the record again after the network call, so the saved JSON is built from whatever
        // is stored at that moment.
        try {
            val userInfo = getUserInfo()!!
            userInfo.securityAccount = securityAccountResp.securityAccount
            PrefUtils.setSettingString("user_info", GsonUtils.toJson(userInfo))
            getUserInfo()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /**
     * Makes the same server call as isLoginAsync but only returns the security account and never
     * writes it back to preferences. It gives null when nobody is logged in or on any failure.
     */
    suspend fun ParticleNetwork.getSecurityAccount(): SecurityAccount? = try {
        val securityAccountResp: SecurityAccountResp = ApiClient.apiService.fetchUserSimpleInfo(
            ParticleNetwork.getProjectAppUUID(),
            getUserInfo()!!.token
        )
        securityAccountResp.securityAccount
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /**
     * Throws RuntimeException when no user record decodes. The signing and wallet-page calls below
     * run this before storing a callback or opening a page.
     */
    private fun ParticleNetwork.assertLogin() {
        if (!isLogin()) {
            throw RuntimeException("Particle Network Sdk Not Login!")
        }
    }

    /**
     * Makes no network call, so it reflects only what was last saved locally; isLoginAsync is the
     * variant that asks the server.
     */
    @JvmStatic
    fun ParticleNetwork.isLogin(): Boolean {
        return getUserInfo() != null
    }

    /**
     * Reports success at once when nothing is stored. Otherwise the token is posted on an IO
     * coroutine and the outcome is delivered on the main thread. A true "success", or a failed
     * request, clears all preferences through PrefUtils.clearAll, not just the user record, then
     * calls success. A false "success" calls failure and keeps the session.
     */
    @JvmStatic
    fun ParticleNetwork.fastLogout(callBack: ResultCallback) {
        assertSdkInitialize()
        if (!isLogin()) {
            callBack.success()
            return
        }
        // Creates a new scope per call, not tied to any lifecycle. Exceptions thrown inside the
        // launched block do not reach the outer catch; only the request is wrapped by the inner
        // try.
        val ioScope = CoroutineScope(Dispatchers.IO)
        try {
            ioScope.launch {
                val token: String = getUserInfo()!!.token
                val result: Boolean = try {
                    val types = "application/json; charset=utf-8".toMediaType()
                    val map = mapOf("token" to token)
                    val data = Gson().toJson(map)
                    val body: RequestBody = data.toRequestBody(types)
                    // Sends the project UUID and client ID as HTTP Basic credentials, with the
                    // JSON body {"token": token}.
                    val request = Request.Builder()
                        .url("https://api.wallet-auth.example/fast_logout")
                        .addHeader("Authorization", Credentials.basic(ParticleNetwork.getProjectUUID(), ParticleNetwork.getProjectClientID()))
                        .post(body)
                        .build()
                    val response = OkHttpClient().newCall(request).execute()

                    val returnData: String = response.body!!.string()
                    // Parses the body as a generic map. If "success" is missing or not a Boolean,
                    // the cast throws and the catch below yields true.
                    val returnMap: Map<String, Any> = Gson().fromJson(returnData, Map::class.java) as Map<String, Any>
                    returnMap["success"] as Boolean
                } catch (e: Exception) {
                    e.printStackTrace()
                    // a failed request still clears the local session
                    true
                }
                // Clears preferences before calling success, so a callback that checks isLogin
                // already sees false.
                withContext(Dispatchers.Main) {
                    if (result) {
                        PrefUtils.clearAll()
                        callBack.success()
                    } else {
                        callBack.failure()
                    }
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
            callBack.failure()
        }
    }

    /**
     * Unlike fastLogout, it has no local early return: it always opens the logout page, and the
     * callback waits in the shared slot until that page reports.
     */
    @JvmStatic
    fun ParticleNetwork.logout(logoutCallback: WebServiceCallback<WebOutput>) {
        assertSdkInitialize()
        AuthWebHelper.pendingCallback = logoutCallback as WebServiceCallback<Any>
        val intent = WebActivity.createIntent(context, WebParams(WebType.logout, null, null))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * Picks the EVM or Solana wallet from the SDK's current chain, not from an argument. It
     * returns "" when there is no user, no wallet of that type, or no address, so callers cannot
     * tell these cases apart.
     */
    @JvmStatic
    fun ParticleNetwork.getAddress(): String {
        if (ParticleNetwork.isEvmChain()) {
            val userInfo = getUserInfo() ?: return ""
            val wallet = userInfo.getWallet(ChainType.EVM) ?: return ""
            return wallet.publicAddress ?: ""
        } else {
            val userInfo = getUserInfo() ?: return ""
            val wallet = userInfo.getWallet(ChainType.Solana) ?: return ""
            return wallet.publicAddress ?: ""
        }
    }

    /**
     * Asks the AA service only when the current chain supports ERC-4337. When nobody is logged in,
     * getAddress yields "" and that empty address is still passed on.
     */
    @JvmStatic
    suspend fun ParticleNetwork.getSmartAccount(): SmartAccountInfo? {
        return if (chainInfo.isSupportedERC4337) {
            ParticleNetwork.getAAService().getSmartAccount(getAddress())
        } else {
            null
        }
    }

    /**
     * Looks for the wallet type that matches the given chain: EVM chains use the EVM wallet, all
     * others the Solana one. If it has an address, the callback gets all stored wallets at once.
     * Otherwise, including when no user is stored, the chain goes into
     * AuthWebHelper.currentChainInfo and the wallet page opens to create one.
     */
    @JvmStatic
    fun ParticleNetwork.createWallet(chainInfo: ChainInfo, callback: WebServiceCallback<WalletCreateOutput>) {
        val wallet = getUserInfo()?.getWallet(if (chainInfo.isEvmChain) ChainType.EVM else ChainType.Solana)
        val address = wallet?.publicAddress
        if (address.isNullOrEmpty()) {
            AuthWebHelper.currentChainInfo = chainInfo
            AuthWebHelper.pendingCallback = callback as WebServiceCallback<Any>
            val intent = WebActivity.createIntent(context, WebParams(WebType.wallet, null, null))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } else {
            val userInfo = getUserInfo()!!
            callback.success(WalletCreateOutput(userInfo.wallets))
        }
    }

    /**
     * Starts a login web flow with an empty account and passes the resulting Uri to the Kotlin
     * lambda through a UriFunctionCallback wrapper.
     */
    @JvmStatic
    fun ParticleNetwork.getWarmupUrl(callback: (Uri) -> Unit) {
        context
        AuthWebHelper.launchWebFlow("login", null, "", UriFunctionCallback { callback.invoke(it) }, null)
    }

    /**
     * Validates the account only when it is non-empty: PHONE must pass isPhone and EMAIL must pass
     * isEmail, failing synchronously with codes 100000 and 100001. Other login types, and an empty
     * account, go straight to AuthWebHelper.startLogin, by default allowing all auth types.
     */
    @JvmStatic
    fun ParticleNetwork.login(
        loginType: LoginType,
        account: String = "",
        supportAuthTypeValues: Int = SupportAuthType.ALL.value,
        prompt: LoginPrompt? = null,
        loginCallback: WebServiceCallback<UserInfo>,
        authorization: LoginAuthorization? = null
    ) {
        if (!TextUtils.isEmpty(account) && loginType == LoginType.PHONE
            && !account.isPhone()
        ) {
            loginCallback.failure(ErrorInfo("Incorrect format of mobile phone number", 100000))
            return
        }
        if (!TextUtils.isEmpty(account) && loginType == LoginType.EMAIL
            && !account.isEmail()
        ) {
            loginCallback.failure(ErrorInfo("Incorrect format of email", 100001))
            return
        }
        LogUtils.d("login", "loginType = $loginType")
        AuthWebHelper.startLogin(loginType, account, supportAuthTypeValues, prompt, loginCallback, authorization)
    }

    /**
     * Three cases finish at once, each setting ParticleNetwork.chainInfo and reporting success:
     * not logged in, a chain equal to the current one, or a target wallet that already has an
     * address. Only a missing wallet opens the wallet page. In that case the chain changes only
     * after the page reports success, and on failure the old chain stays.
     */
    @JvmStatic
    fun ParticleNetwork.switchChain(chainInfo: ChainInfo, callback: ResultCallback) {
        if (!isLogin()) {
            ParticleNetwork.chainInfo = chainInfo
            callback.success()
            return
        }
        val currentChainInfo = ParticleNetwork.chainInfo
        if (currentChainInfo == chainInfo) {
            ParticleNetwork.chainInfo = chainInfo
            callback.success()
            return
        }
        // For example, switching from an EVM chain to a Solana chain for a user who only has an
        // EVM wallet finds no Solana address here, so the creation page opens.
        val wallet = getUserInfo()?.getWallet(if (chainInfo.isEvmChain) ChainType.EVM else ChainType.Solana)
        val address = wallet?.publicAddress
        if (address.isNullOrEmpty()) {
            // Wraps the caller's callback so the chain change waits for creation to succeed, then
            // casts it to fit the Any-typed slot shared by every flow.
            AuthWebHelper.pendingCallback = object : WebServiceCallback<WalletCreateOutput> {
                override fun success(output: WalletCreateOutput) {
                    ParticleNetwork.chainInfo = chainInfo
                    callback.success()
                }

                override fun failure(errMsg: ErrorInfo) {
                    callback.failure()
                }
            } as WebServiceCallback<Any>
            AuthWebHelper.currentChainInfo = chainInfo
            val intent = WebActivity.createIntent(context, WebParams(WebType.wallet, null, null))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } else {
            ParticleNetwork.chainInfo = chainInfo
            callback.success()
        }
    }

    /**
     * Requires a login and builds the wallet URI from the stored user and the optional style JSON.
     * It opens that URI in the given activity and logs an OPEN_WALLET analytics event; no callback
     * is involved.
     */
    @JvmStatic
    fun ParticleNetwork.openWebWallet(activity: Activity, customStyleJson: String? = null) {
        assertLogin()
        val builtUri: Uri = AuthWebHelper.buildWalletUri(getUserInfo()!!, customStyleJson)
        BrowserUtils.loadURI(activity, builtUri)
        AnalyticsService.logWithParticle(AnalyticsAction.OPEN_WALLET)
    }

    /**
     * Unlike the signing calls, it does not assert a login. It also accepts a null callback, which
     * empties the pending slot.
     */
    @JvmStatic
    fun ParticleNetwork.openAccountAndSecurity(callback: WebServiceCallback<WebOutput>? = null) {
        AuthWebHelper.pendingCallback = callback as WebServiceCallback<Any>?
        val intent = WebActivity.createIntent(context, WebParams(WebType.security, null, null))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * Uses personalSign on EVM chains and signMessage otherwise. The optional chainId goes to the
     * sign page unchanged.
     */
    @JvmStatic
    fun ParticleNetwork.signMessage(
        message: String,
        callback: WebServiceCallback<SignOutput>,
        chainId: Long? = null,
    ) {
        assertLogin()
        AuthWebHelper.pendingCallback = callback as WebServiceCallback<Any>
        val method = if (ParticleNetwork.isEvmChain()) {
            SignInput.Method.personalSign.value
        } else {
            SignInput.Method.signMessage.value
        }
        AuthWebHelper.launchSignActivity(SignInput(method, message), WebType.singMessage, chainId)
    }

    /**
     * EVM only. The login check runs first, so a logged-out caller on Solana gets the login error
     * instead of UnsupportedOperationException.
     */
    @JvmStatic
    fun ParticleNetwork.signMessageUnique(
        message: String,
        callback: WebServiceCallback<SignOutput>,
        chainId: Long? = null
        ) {
        assertLogin()
        if (!ParticleNetwork.isEvmChain()) {
            throw UnsupportedOperationException("only evm chain support signMessageUnique!")
        }
        AuthWebHelper.pendingCallback = callback as WebServiceCallback<Any>
        val method = SignInput.Method.personalSignUnique.value
        AuthWebHelper.launchSignActivity(SignInput(method, message), WebType.singMessageUnique, chainId)
    }

    /**
     * Unlike the message calls, it does not set the pending slot here; it hands the callback to
     * AuthWebHelper.signTypedData. It always uses getChainId and takes no chainId from the caller.
     */
    @JvmStatic
    fun ParticleNetwork.signTypedData(
        typedData: String,
        version: SignTypedDataVersion,
        callback: WebServiceCallback<SignOutput>
    ) {
        assertLogin()
        if (!ParticleNetwork.isEvmChain()) {
            throw UnsupportedOperationException("only evm chain support sign typed data!")
        }
        AuthWebHelper.signTypedData(typedData, version, callback, getChainId())
    }

    /**
     * Solana only. On an EVM chain it throws before any callback is stored.
     */
    @JvmStatic
    fun ParticleNetwork.signTransaction(
        transaction: String,
        callback: WebServiceCallback<SignOutput>
    ) {
        assertLogin()
        if (ParticleNetwork.isEvmChain()) {
            throw UnsupportedOperationException("only solana chain support!")
        }
        AuthWebHelper.pendingCallback = callback as WebServiceCallback<Any>
        AuthWebHelper.launchSignActivity(
            SignInput(SignInput.Method.signTransaction.value, transaction),
            WebType.signTransaction,
            null
        )
    }

    /**
     * Sends the list as one JSON array string in the message field. It reuses
     * WebType.signTransaction, so only the method value marks it as a batch; an empty list becomes
     * "[]".
     */
    @JvmStatic
    fun ParticleNetwork.signAllTransactions(
        transactions: List<String>,
        callback: WebServiceCallback<SignOutput>
    ) {
        assertLogin()
        if (ParticleNetwork.isEvmChain()) {
            throw UnsupportedOperationException("only solana chain support!")
        }
        AuthWebHelper.pendingCallback = callback as WebServiceCallback<Any>
        AuthWebHelper.launchSignActivity(
            SignInput(
                SignInput.Method.signAllTransactions.value,
                GsonUtils.toJson(transactions)
            ),
            WebType.signTransaction,
            null
        )
    }


    /**
     * When an AA service exists and AA mode is on, the transaction goes to quickSendTransaction on
     * an IO coroutine, together with the fee mode and a signer. The callback is passed straight to
     * the AA service rather than stored. Otherwise feeMode is ignored and the transaction goes
     * through the sign page, as in the overload below.
     */
    @JvmStatic
    fun ParticleNetwork.signAndSendTransaction(
        transaction: String,
        callback: WebServiceCallback<SignOutput>,
        feeMode: FeeMode = FeeModeNative(),
        chainId: Long? = null,
    ) {
        assertLogin()
        // AA Mode
        if (iAAService != null && ParticleNetwork.getAAService().isAAModeEnable()) {
            val ioScope = CoroutineScope(Dispatchers.IO)
            ioScope.launch {
                // The signer reports the stored user's address and routes each signature back
                // through signMessage. That call can open the sign page and replace the pending
                // callback while the AA send is in progress.
                val signer = object : MessageSigner {
                    override fun eoaAddress(): String {
                        return this@signAndSendTransaction.getAddress()
                    }

                    override fun signMessage(
                        message: String,
                        callback: WebServiceCallback<SignOutput>,
                        chainId: Long?
                    ) {
                        this@signAndSendTransaction.signMessage(message, callback, chainId)
                    }
                }
                ParticleNetwork.getAAService().quickSendTransaction(transaction, feeMode, signer, callback, chainId)
            }
        } else {
            AuthWebHelper.pendingCallback = callback as WebServiceCallback<Any>
            val method = if (ParticleNetwork.isEvmChain()) {
                SignInput.Method.ethSendTransaction.value
            } else {
                SignInput.Method.signAndSendTransaction.value
            }
            AuthWebHelper.launchSignActivity(SignInput(method, transaction), WebType.signAndSend, chainId)
        }
    }

    /**
     * Always uses the web sign page and never the AA path: ethSendTransaction on EVM chains and
     * signAndSendTransaction otherwise.
     */
    @JvmStatic
    fun ParticleNetwork.signAndSendTransaction(
        transaction: String,
        callback: WebServiceCallback<SignOutput>,
        chainId: Long? = null,
    ) {
        assertLogin()
        AuthWebHelper.pendingCallback = callback as WebServiceCallback<Any>
        val method = if (ParticleNetwork.isEvmChain()) {
            SignInput.Method.ethSendTransaction.value
        } else {
            SignInput.Method.signAndSendTransaction.value
        }
        AuthWebHelper.launchSignActivity(SignInput(method, transaction), WebType.signAndSend, chainId)
    }
}
