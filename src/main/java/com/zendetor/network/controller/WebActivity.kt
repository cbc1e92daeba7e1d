/*
 * A transparent host activity for one web-based auth step (login, logout, message or transaction
 * signing, wallet, security), and also the target that receives the URI coming back. With a
 * WebParams extra, it picks a flow by webType and hands it to AuthWebHelper along with the result
 * launcher and a URI callback. Without that extra, it passes intent.data to handleAuthResult, or
 * cancels the pending request when there is no URI, and then finishes. Flags set in onRestart,
 * onNewIntent and the launcher callback let onResume spot a return with no URI and fail the
 * pending callback with code 2100.
 */
package com.zendetor.network.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieAnimationView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.RomUtils
import com.gyf.immersionbar.ImmersionBar
import com.zendetor.base.ParticleNetwork
import com.zendetor.base.data.ErrorInfo
import com.zendetor.network.AuthWebHelper
import com.zendetor.network.LogoutActivityUriCallback
import com.zendetor.network.ParticleNetworkAuth.getAddress
import com.zendetor.network.ParticleNetworkAuth.getUserInfo
import com.zendetor.network.R
import com.zendetor.network.SignActivityUriCallback
import com.zendetor.network.WalletActivityUriCallback
import com.zendetor.network.service.model.SignInput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WebActivity : AppCompatActivity() {
    /**
     * Assigned only in the extra branch of onCreate, so it is never read on the URI-only path.
     */
    private lateinit var webParams: WebParams

    /**
     * Registered in onCreate before the activity starts, which the Activity Result API requires;
     * onDestroy unregisters it.
     */
    private lateinit var launcherResult: ActivityResultLauncher<Intent>

    /**
     * These three flags are only read by the delayed check in onResume.
     */
    private var isRestart = false
    private var isNewIntent = false
    private var isActivityResult = false

    private fun setObserver() {
        // The result itself is only logged; the callback just marks that a launched screen
        // returned, which onResume treats as a possible cancel.
        launcherResult = this.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            isActivityResult = true
            LogUtils.d("onActivityResult", it.resultCode, it.data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pn_activity_web)
        ImmersionBar.with(this)
            .statusBarColor(android.R.color.transparent)
            .init()

        setObserver()
        LogUtils.d("onCreate", intent.extras, intent.data)

        val lottieLoading = findViewById<LottieAnimationView>(R.id.lottieLoading)
        if (!ParticleNetwork.isDarkMode()) {
            lottieLoading.setAnimation(com.zendetor.base.R.raw.loading_light)
        } else {
            lottieLoading.setAnimation(com.zendetor.base.R.raw.loading_dark)
        }

        try {
            // Without an initialized SDK the activity closes at once, before any flow or URI is
            // handled.
            if (!ParticleNetwork.isSdkInitialized()) {
                finish()
                return
            }
            val rlMain: RelativeLayout = findViewById(R.id.rlMain)
            // After 3 seconds, tapping the background closes the page
            lifecycleScope.launch { delay(3000) }.invokeOnCompletion { rlMain.setOnClickListener { finish() } }
            if (intent.extras != null && intent.extras!!.containsKey(key)) {
                // The content starts invisible and fades in over 500 ms after a 300 ms delay.
                rlMain.alpha = 0f
                rlMain.animate().alpha(1f).setDuration(500L).setStartDelay(300L).start()

                webParams = intent.getParcelableExtra(key)!!
                // A missing chainId reads as 0, which the sign branch treats as no explicit chain.
                val chainId: Long = intent.getLongExtra("chainId", 0)

                when (webParams.webType) {
                    WebType.login -> {
                        // This exception is caught below and only printed, so the activity stays
                        // open; after 3 s the user can close it by tapping the background.
                        if (webParams.loginType == null) throw RuntimeException("webParams.loginType must be not null!")
                        delayRun {
                            AuthWebHelper.loginFromWeb(
                                this,
                                launcherResult,
                                webParams.loginType!!,
                                webParams.extParams!!,
                            )
                        }
                    }

                    WebType.logout -> {
                        val path = "logout"
                        delayRun {
                            val userInfo = ParticleNetwork.getUserInfo()
                            AuthWebHelper.launchWebFlow(
                                path,
                                mapOf("token" to userInfo!!.token),
                                "",
                                LogoutActivityUriCallback(this, launcherResult),
                                null
                            )
                        }
                    }

                    WebType.signAndSend, WebType.singMessage, WebType.singMessageUnique, WebType.signTransaction -> {
                        if (webParams.signInput == null) throw RuntimeException("webParams.signInput must be not null!")
                        // For example, chainId 0 gives null, so chain_id falls back to
                        // ParticleNetwork.getChainId() and launchWebFlow receives null; chainId
                        // 137 is used for both.
                        val finalChainId = if (chainId.toInt() == 0) null else chainId
                        delayRun {
                            val signInput = webParams.signInput!!
                            val userInfo = ParticleNetwork.getUserInfo()
                            val jsonMap = mutableMapOf(
                                "token" to userInfo!!.token,
                                "method" to signInput.method,
                                "message" to signInput.message,
                                "chain_id" to (finalChainId ?: ParticleNetwork.getChainId()),
                            )
                            // "from" is added only when method equals the personalSign value or
                            // contains the signTypedData name.
                            if (signInput.method == SignInput.Method.personalSign.value || signInput.method.contains(
                                    SignInput.Method.signTypedData.toString()
                                )
                            ) {
                                jsonMap["from"] = ParticleNetwork.getAddress()
                            }
                            AuthWebHelper.launchWebFlow(
                                AuthWebHelper.getSignPath(),
                                jsonMap,
                                "",
                                SignActivityUriCallback(this, launcherResult),
                                finalChainId
                            )
                        }
                    }

                    WebType.wallet -> {
                        val path = "wallet"
                        delayRun {
                            val userInfo = ParticleNetwork.getUserInfo()
                            val jsonMap = mutableMapOf(
                                "token" to userInfo!!.token,
                            )
                            // A null chain info throws inside the delayed coroutine, which the
                            // onCreate try/catch does not cover.
                            val chain = AuthWebHelper.currentChainInfo
                            AuthWebHelper.launchWebFlow(
                                path,
                                jsonMap,
                                chain!!.name,
                                WalletActivityUriCallback(this, launcherResult),
                                null
                            )
                        }
                    }

                    WebType.security -> {
                        // Unlike the other flows, this call runs straight away and is not deferred
                        // through delayRun.
                        AuthWebHelper.openSecurityAccount(this, launcherResult)
                    }

                    else -> {}
                }
            } else {
                // With no WebParams extra, the activity was started to carry a returned URI.
                val uri = intent.data
                if (uri == null) {
                    AuthWebHelper.cancelPending()
                } else {
                    AuthWebHelper.handleAuthResult(uri)
                }
                finish()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs the action on lifecycleScope after 1 ms, so it runs after onCreate has returned; it is
     * dropped if the activity is destroyed first, and its exceptions escape the onCreate try
     * block.
     */
    private fun delayRun(action: () -> Unit) {
        lifecycleScope.launch {
            delay(1)
            action()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        launcherResult.unregister()
    }

    /**
     * A URI delivered to the running instance sets isNewIntent, so the delayed onResume check does
     * not also report a cancel.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        LogUtils.d("onNewIntent", intent.data)
        isNewIntent = true
        AuthWebHelper.handleAuthResult(intent.data)
        finish()
    }

    override fun onRestart() {
        super.onRestart()
        LogUtils.d("onRestart")
        isRestart = true
    }

    override fun onResume() {
        super.onResume()
        LogUtils.d("onResume", "isRestart:$isRestart, isNewIntent:$isNewIntent, isActivityResult:$isActivityResult,isFinishing:$isFinishing")

        // On vivo devices the cancel check is skipped entirely, so a pending callback is not
        // failed here.
        if (RomUtils.isVivo()) return

        // Coming back without a redirect means the user left the web flow
        lifecycleScope.launch {
            // The 300 ms wait gives onNewIntent or the result callback time to arrive first.
            // Example: the user presses back in the browser, so onRestart sets isRestart, no new
            // intent comes, and the callback fails with 2100.
            delay(300)
            if (!isNewIntent && (isRestart || isActivityResult) && !isFinishing) {
                withContext(Dispatchers.Main) {
                    AuthWebHelper.pendingCallback?.failure(
                        ErrorInfo(
                            "canceled by user",
                            2100
                        )
                    )
                    // Clearing the callback after failing it means it cannot be invoked a second
                    // time.
                    AuthWebHelper.pendingCallback = null
                    finish()
                }
            }
        }
    }

    companion object {
        /**
         * This extra name is shared by createIntent and by the check in onCreate.
         */
        private const val key = "key"
        fun createIntent(
            context: Context,
            params: WebParams,
            chainId: Long? = null,
        ): Intent {
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra(key, params)
            // The chainId extra is added only when given; onCreate then reads the default 0.
            chainId?.let { intent.putExtra("chainId", it) }
            return intent
        }
    }
}
