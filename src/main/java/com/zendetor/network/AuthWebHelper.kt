/*
 * Runs the browser-based login, signing, wallet and account flows and turns their redirects into
 * callback results. A caller first stores its callback in pendingCallback, then starts WebActivity
 * with WebParams. launchWebFlow registers the flow's parameters in the background and passes the
 * page URI to a UriCallback, which opens it through openAuthUri. The redirect goes to
 * handleAuthResult, which stores or clears user info in PrefUtils and answers the pending
 * callback. pendingCallback is the only state shared across flows, and it is cleared before any
 * answer.
 */
package com.zendetor.network

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import com.blankj.utilcode.util.GsonUtils
import com.zendetor.base.ParticleNetwork
import com.zendetor.base.data.ErrorInfo
import com.zendetor.base.data.SignOutput
import com.zendetor.base.data.WalletCreateOutput
import com.zendetor.base.data.WebOutput
import com.zendetor.base.data.WebServiceCallback
import com.zendetor.base.model.LoginAuthorization
import com.zendetor.base.model.LoginPrompt
import com.zendetor.base.model.LoginType
import com.zendetor.base.model.UserInfo
import com.zendetor.base.utils.PrefUtils
import com.zendetor.network.ParticleNetworkAuth.getUserInfo
import com.zendetor.network.controller.WebActivity
import com.zendetor.network.controller.WebParams
import com.zendetor.network.controller.WebType
import com.zendetor.network.service.model.SignInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.particle.chains.ChainInfo
import java.util.UUID

/**
 * Runs the web flows: WebActivity opens a page of the sign-in service in the browser, and the
 * page redirects back to REDIRECT_URI/<flow>?data=... (or ?error={"message","code"}).
 */
object AuthWebHelper {
    const val PAGE_URL = "https://auth.service.example"
    /**
     * This value is sent as redirect_uri in every session's data, so the page returns to this
     * scheme. handleAuthResult then reads which flow ended from the last path segment.
     */
    const val REDIRECT_URI = "zendetorauth://web"

    /**
     * Receives the page URI once launchWebFlow has its session; each implementation decides how to
     * open it.
     */
    interface UriCallback {
        fun onUriReceived(uri: Uri)
    }

    /** The one callback waiting for a redirect; a new flow replaces it. */
    var pendingCallback: WebServiceCallback<Any>? = null

    /** Chain a wallet is created for by the wallet flow. */
    var currentChainInfo: ChainInfo? = null

    /** This process's key, appended to the data of every session it opens. */
    val secretKey: String = UUID.randomUUID().toString().replace("-", "")

    /**
     * Stores the callback and opens WebActivity for a login. Account, auth types, prompt and
     * authorization travel in WebParams' extra parameters: supportAuthTypeValues as decimal text
     * (5 becomes "5"), authorization as its Gson JSON.
     */
    fun startLogin(
        loginType: LoginType,
        account: String,
        supportAuthTypeValues: Int,
        prompt: LoginPrompt?,
        callback: WebServiceCallback<UserInfo>,
        authorization: LoginAuthorization?
    ) {
        // Type arguments are erased, so the stored callback later receives the UserInfo that
        // handleAuthResult builds for a "login" redirect.
        pendingCallback = callback as WebServiceCallback<Any>
        val extParams = mutableMapOf(
            "account" to account,
            "support_auth_types" to supportAuthTypeValues.toString(),
            "prompt" to prompt?.value,
            "authorization" to authorization?.let { GsonUtils.toJson(it) },
        )
        start(WebActivity.createIntent(ParticleNetwork.context, WebParams(WebType.login, loginType, null, extParams)))
    }

    /**
     * Stores no callback. Callers must set pendingCallback first, as signTypedData does, or the
     * result reaches no one.
     */
    fun launchSignActivity(signInput: SignInput, webType: WebType, chainId: Long?) {
        start(WebActivity.createIntent(ParticleNetwork.context, WebParams(webType, null, signInput), chainId))
    }

    private fun start(intent: Intent) {
        // ParticleNetwork.context may not be an Activity, and starting an activity from such a
        // context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ParticleNetwork.context.startActivity(intent)
    }

    fun signTypedData(data: String, version: SignTypedDataVersion, callback: WebServiceCallback<SignOutput>, chainId: Long?) {
        pendingCallback = callback as WebServiceCallback<Any>
        // V4Unique reuses the V4 method string with "_uniq" appended and switches to the
        // singMessageUnique web type; every other version uses singMessage.
        val method = when (version) {
            SignTypedDataVersion.V1 -> SignInput.Method.signTypedDataV1.value
            SignTypedDataVersion.V3 -> SignInput.Method.signTypedDataV3.value
            SignTypedDataVersion.V4 -> SignInput.Method.signTypedDataV4.value
            SignTypedDataVersion.V4Unique -> SignInput.Method.signTypedDataV4.value + "_uniq"
        }
        val webType = if (version == SignTypedDataVersion.V4Unique) WebType.singMessageUnique else WebType.singMessage
        launchSignActivity(SignInput(method, data), webType, chainId)
    }

    fun loginFromWeb(activity: WebActivity, launcher: ActivityResultLauncher<Intent>, loginType: LoginType, extParams: Map<String, String?>) {
        // The right-hand pair wins on a duplicate key, so login_type always comes from loginType,
        // lower-cased: LoginType.GOOGLE gives "google".
        val params = extParams + ("login_type" to loginType.name.lowercase())
        // An empty chain name and a null chain id make launchWebFlow fall back to the current
        // chain.
        launchWebFlow("login", params, "", LoginActivityUriCallback(activity, launcher), null)
    }

    /**
     * Posts the flow's data as a session of the service, then hands the page URI (path plus the
     * session key) to callback on the main thread. A failed session fails the pending callback.
     */
    fun launchWebFlow(path: String, params: Map<String, Any?>?, chainName: String, callback: UriCallback, chainId: Long?) {
        val chainInfo = ParticleNetwork.chainInfo
        // Chain values default to the current chain unless given. For example, a chainId of 137
        // replaces chainInfo.id, while an empty chainName still falls back to chainInfo.name.
        val data = mutableMapOf<String, Any?>(
            "chain_name" to chainName.ifEmpty { chainInfo.name },
            "chain_id" to (chainId ?: chainInfo.id),
            "project_app_uuid" to ParticleNetwork.getProjectAppUUID(),
            "device_id" to DeviceInfo.getDeviceId(),
            "theme" to (ParticleNetworkAuth.appearence ?: ParticleNetwork.getAppearence()).value,
            "display_wallet" to ParticleNetworkAuth.isDisplayWallet,
            "redirect_uri" to REDIRECT_URI,
        )
        // Caller params are added last, so they replace defaults that have the same key.
        params?.let { data.putAll(it) }
        // appendEncodedPath keeps slashes, so "account/security" adds two path segments.
        val builder = Uri.parse(PAGE_URL).buildUpon().appendEncodedPath(path)
        // The session request runs on the IO dispatcher, keeping network work off the caller's
        // thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                SessionUrlLoader(builder, callback, GsonUtils.toJson(data)).load()
            } catch (e: Exception) {
                e.printStackTrace()
                // Any exception thrown while loading fails pendingCallback on the main thread,
                // with code 10000 and the exception's message.
                withContext(Dispatchers.Main) { fail(ErrorInfo(e.message ?: e.toString(), 10000)) }
            }
        }
    }

    /**
     * EVM chains sign under "evm-chain/sign"; any other chain uses "solana/sign".
     */
    fun getSignPath(): String = if (ParticleNetwork.isEvmChain()) "evm-chain/sign" else "solana/sign"

    /** Opens the page in the browser (the one set as "browser_package", if any). */
    fun openAuthUri(context: Context, launcher: ActivityResultLauncher<Intent>, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        val browser = DeviceInfo.getBrowserPackage()
        // "unset" means no browser was chosen, which leaves the intent implicit. The launcher
        // delivers the browser activity's result to the caller's registered callback.
        if (browser != "unset") intent.setPackage(browser)
        launcher.launch(intent)
    }

    fun openSecurityAccount(activity: Activity, launcher: ActivityResultLauncher<Intent>) {
        // Throws if no user info is stored, so this needs a signed-in user.
        val token = ParticleNetwork.getUserInfo()!!.token
        // The token goes inside the session data rather than into the page URL.
        launchWebFlow("account/security", mapOf("token" to token), "", UriFunctionCallback { openAuthUri(activity, launcher, it) }, null)
    }

    /**
     * Builds the wallet page URL directly, with no session: token and chain go in query
     * parameters, and custom_style is added only when it is non-empty.
     */
    fun buildWalletUri(userInfo: UserInfo, customStyleJson: String?): Uri {
        val builder = Uri.parse(PAGE_URL).buildUpon().appendPath("wallet")
            .appendQueryParameter("token", userInfo.token)
            .appendQueryParameter("chain_name", ParticleNetwork.chainInfo.name)
            .appendQueryParameter("chain_id", ParticleNetwork.getChainId().toString())
            .appendQueryParameter("project_app_uuid", ParticleNetwork.getProjectAppUUID())
        if (!customStyleJson.isNullOrEmpty()) builder.appendQueryParameter("custom_style", customStyleJson)
        return builder.build()
    }

    /**
     * Reads the redirect: the last path segment names the flow. Log-in and wallet creation store
     * the returned user info, log-out clears it; the result or error goes to pendingCallback.
     */
    fun handleAuthResult(uri: Uri?) {
        // An error parameter wins over data, and its JSON becomes the ErrorInfo:
        // ?error={"message":"x","code":1} fails with ErrorInfo("x", 1). A null uri counts as a
        // user cancel with code 2100.
        val error = uri?.getQueryParameter("error")
        if (uri == null || error != null) {
            fail(error?.let { GsonUtils.fromJson(it, ErrorInfo::class.java) } ?: ErrorInfo("canceled by user", 2100))
            return
        }
        // A missing data parameter becomes an empty string.
        val data = uri.getQueryParameter("data") ?: ""
        val output: Any = when (uri.lastPathSegment) {
            "login", "wallet" -> {
                // PrefUtils.init must have run, or this throws. The raw JSON is saved before it is
                // parsed.
                PrefUtils.setSettingString("user_info", data)
                val userInfo = GsonUtils.fromJson(data, UserInfo::class.java)
                // The wallet flow answers with only the wallets; login answers with the whole
                // UserInfo.
                if (uri.lastPathSegment == "login") userInfo else WalletCreateOutput(userInfo.wallets)
            }
            "logout" -> {
                // Clears the whole settings file, user info included.
                PrefUtils.clearAll()
                WebOutput(data)
            }
            "security" -> WebOutput(data)
            else -> SignOutput(data)
        }
        val callback = pendingCallback
        // Cleared before the call, so a callback that starts a new flow keeps its new
        // pendingCallback, and no callback is answered twice.
        pendingCallback = null
        callback?.success(output)
    }

    /**
     * The same failure as a redirect that arrives with no URI.
     */
    fun cancelPending() = fail(ErrorInfo("canceled by user", 2100))

    /**
     * Takes and clears pendingCallback before failing it; with no callback pending, nothing
     * happens.
     */
    private fun fail(error: ErrorInfo) {
        val callback = pendingCallback
        pendingCallback = null
        callback?.failure(error)
    }
}
