/*
 * Holds SDK-wide state in one object: the application context, environment, active chain,
 * account-abstraction (AA) services and user settings for language, currency and theme. Most
 * settings are kept in shared preferences. init must run once first, because it sets the context
 * and the preference helpers, and later calls to it do nothing. registerAAServices builds a map
 * keyed "apiName_version". setAAService selects an instance and saves its key. getAAService
 * restores the saved key from the map, or falls back to the current instance. openBuy fills blank
 * arguments from the chain and the saved settings, builds a buy URL and opens it in a browser.
 */
package com.zendetor.base

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.text.TextUtils

import androidx.appcompat.app.AppCompatDelegate

import com.blankj.utilcode.util.LanguageUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.Utils
import com.zendetor.base.analytics.AnalyticsAction
import com.zendetor.base.analytics.AnalyticsService
import com.zendetor.base.browser.utils.auth.BrowserUtils
import com.zendetor.base.iaa.IAAService
import com.zendetor.base.model.SecurityAccountConfig
import com.zendetor.base.utils.Constants
import com.zendetor.base.utils.MetaTool
import com.zendetor.base.utils.PNDeviceUtil
import com.zendetor.base.utils.PrefUtils
import com.zendetor.base.utils.WebUrlBuilder

import java.util.Locale
import java.util.Objects

import kotlin.jvm.JvmStatic

import network.particle.chains.ChainInfo

object ParticleNetwork {

    /**
     * Set only by init; reading it before init throws UninitializedPropertyAccessException because
     * it is lateinit.
     */
    lateinit var context: Context
        private set
    private var sdkInitialized = false
    private var registerAAServices = listOf<IAAService>()

    /**
     * Keys join provider apiName and version, so apiName A with version 2.0.0 gives key A_2.0.0.
     */
    private var mapAAServices = mapOf<String, IAAService>()
    var env = Env.PRODUCTION
        private set
    /**
     * The JvmStatic setter lets Java callers switch chains; the value stays solana until init or a
     * set replaces it.
     */
    @set:JvmStatic
    var chainInfo = ChainInfo.solana

    /**
     * Stays null until setAAService is called, or until getAAService finds a saved key in the
     * registered map.
     */
    var iAAService: IAAService? = null
        private set

    fun getChainName(): String {
        return chainInfo.name.lowercase()
    }

    fun getChainId(): Long {
        return chainInfo.id
    }

    @JvmStatic
    fun init(
        context: Context,
        env: Env = Env.PRODUCTION,
        chainInfo: ChainInfo,
    ) {
        // Repeat calls return early, so the env and chain passed to them are ignored; change
        // chains through the chainInfo setter instead.
        if (sdkInitialized) return
        ParticleNetwork.env = env
        ParticleNetwork.chainInfo = chainInfo

        // Keeping the application context means an Activity passed in is not retained by this
        // object.
        ParticleNetwork.context = context.applicationContext
        PrefUtils.init(ParticleNetwork.context, "particle")
        Utils.init(context.applicationContext as Application)
        LogUtils.getConfig().setLogSwitch(isDebug())
        AnalyticsService.logWithParticle(AnalyticsAction.OPEN)
        sdkInitialized = true
        LogUtils.d(
            "Particle Network Init",
            "SDK Version: env: $env, chainName: ${getChainName()}, chainId: ${getChainId()}, Android: ${Build.VERSION.RELEASE}_${Build.VERSION.SDK_INT}, Model: ${Build.MODEL}, Brand: ${Build.BRAND}"
        )
        SPUtils.getInstance().put("Locale.getDefault.country", Locale.getDefault().country)
    }

    @JvmStatic
    fun isDebug(): Boolean {
        // Any environment other than PRODUCTION counts as debug and turns logging on.
        return env != Env.PRODUCTION
    }

    fun assertSdkInitialize() {
        if (!sdkInitialized) throw RuntimeException("Particle Network Sdk Not Init!")
    }

    @JvmStatic
    fun getLanguage(): LanguageEnum {
        // EN is the default when nothing is saved; a stored string that is not an enum name makes
        // valueOf throw IllegalArgumentException.
        return LanguageEnum.valueOf(
            SPUtils.getInstance().getString("language", LanguageEnum.EN.name)
        )
    }

    @JvmStatic
    fun setLanguage(languageEnum: LanguageEnum, isRelaunch: Boolean = false) {
        SPUtils.getInstance().put("language", languageEnum.name)
        LanguageUtils.applyLanguage(languageEnum.locale, isRelaunch)
    }

    @JvmStatic
    fun updateAppContextLanguage(languageEnum: LanguageEnum) {
        // Saves the choice like setLanguage, but updates only the application context locale.
        SPUtils.getInstance().put("language", languageEnum.name)
        LanguageUtils.updateAppContextLanguage(languageEnum.locale) {
            LogUtils.d("updateAppContextLanguage success")
        }
    }

    fun isSdkInitialized(): Boolean {
        return sdkInitialized
    }

    fun getProjectUUID(): String {
        // The project identifiers come from meta-data keys with the particle.network prefix.
        return MetaTool.getMetaData("particle.network.project_id")
    }

    fun getProjectAppUUID(): String {
        return MetaTool.getMetaData("particle.network.app_id")
    }

    fun getProjectClientID(): String {
        return MetaTool.getMetaData("particle.network.project_client_key")
    }

    @JvmStatic
    fun isEvmChain(): Boolean {
        return chainInfo.isEvmChain
    }

    @JvmStatic
    var ParticleNetwork.fiatCoin: CurrencyEnum
        get() {
            val settingString =
                PrefUtils.getSettingString(Constants.KEY_CURRENCY, CurrencyEnum.USD.value)
            // The saved value is uppercased before valueOf, so "usd" resolves to USD; a null
            // result from PrefUtils makes the non-null assertion throw.
            return CurrencyEnum.valueOf(settingString!!.uppercase())
        }
        set(value) {
            PrefUtils.setSettingString(Constants.KEY_CURRENCY, value.value)
        }

    @JvmStatic
    fun getAAService(): IAAService {
        return getPersistAAService()
    }


    @JvmStatic
    fun isAAServiceEnable(): Boolean {
        // Reports only whether the saved apiName and version match a registered service; it does
        // not check whether AA mode is on.
        val apiName = SPUtils.getInstance().getString("pn_setting_aa_service")
        val version = SPUtils.getInstance().getString("pn_setting_aa_service_verison", "1.0.0")
        return mapAAServices.containsKey(apiName + "_" + version)
    }

    @JvmStatic
    fun isAAModeEnable(): Boolean {
        // Returns false when no service is selected, without looking at the saved key as
        // getAAService does.
        val iAAService = iAAService ?: return false
        return iAAService.isAAModeEnable()
    }

    @JvmStatic
    fun registerAAServices(registerAAServices: () -> List<IAAService>) {
        // Replaces all earlier registrations; when two services share a key, associateBy keeps the
        // last one.
        ParticleNetwork.registerAAServices = registerAAServices.invoke()
        mapAAServices = ParticleNetwork.registerAAServices.associateBy {
            "${it.iaaProvider.apiName}_${it.iaaProvider.version}"
        }
    }

    @JvmStatic
    fun getRegisterAAServices(): Map<String, IAAService> {
        return mapAAServices
    }

    @JvmStatic
    fun setAAService(aaService: IAAService) {
        iAAService = aaService
        saveAAService(aaService)
    }

    private fun saveAAService(aaService: IAAService) {
        // The "verison" spelling must match the reads in isAAServiceEnable and
        // getPersistAAService, or the saved version is lost.
        SPUtils.getInstance().put("pn_setting_aa_service", aaService.iaaProvider.apiName)
        SPUtils.getInstance().put("pn_setting_aa_service_verison", aaService.iaaProvider.version)
    }

    private fun getPersistAAService(): IAAService {
        val apiName = SPUtils.getInstance().getString("pn_setting_aa_service")
        val version = SPUtils.getInstance().getString("pn_setting_aa_service_verison", "1.0.0")
        // A saved key that matches replaces the current instance; with no match the current one is
        // kept, and if that is null the call throws NullPointerException with the message.
        if (mapAAServices.containsKey(apiName + "_" + version)) {
            iAAService = mapAAServices[apiName + "_" + version]
        }
        val service = iAAService
        Objects.requireNonNull(service, "aa service is null,call ParticleNetwork.setAAService() first!")
        return service!!
    }

    @set:JvmStatic
    var securityAccountConfig = SecurityAccountConfig()


    @JvmStatic
    fun assertAASend() {
        // Throws only when a service exists, its AA mode is on, and the chain does not support
        // ERC-4337; getAAService may first swap in the saved service.
        if (iAAService != null && getAAService().isAAModeEnable() && !chainInfo.isSupportedERC4337) {
            throw RuntimeException("AAService is enable, but current chain is not supported")
        }
    }

    @JvmStatic
    fun getAppearence(): ThemeEnum {
        return try {
            // A stored name that is not a ThemeEnum constant is caught, and the theme falls back
            // to SYSTEM.
            val string = SPUtils.getInstance().getString("pn_setting_appearence", ThemeEnum.SYSTEM.name)
            ThemeEnum.valueOf(string)
        } catch (e: Exception) {
            e.printStackTrace()
            ThemeEnum.SYSTEM
        }
    }

    @JvmStatic
    fun setAppearence(themeEnum: ThemeEnum) {
        SPUtils.getInstance().put("pn_setting_appearence", themeEnum.name)
        AppCompatDelegate.setDefaultNightMode(themeEnum.mode)
    }

    @JvmStatic
    fun isDarkMode(): Boolean {
        // SYSTEM defers to the device night setting; otherwise only DARK counts as dark.
        return if (getAppearence() == ThemeEnum.SYSTEM) {
            PNDeviceUtil.isNightMode()
        } else {
            getAppearence() == ThemeEnum.DARK
        }
    }

    @JvmStatic
    fun openBuy(
        activity: Activity,
        walletAddress: String? = null,
        amount: Int? = null,
        fiatCoin: String? = null,
        cryptoCoin: String? = null,
        fixFiatCoin: Boolean = false,
        fixFiatAmt: Boolean = false,
        fixCryptoCoin: Boolean = false,
        theme: String? = null,
        language: String? = null,
        chainName: String? = null,
    ) {
        var language: String? = language
        // Builds the language from the saved locale: a locale with language en and country US
        // gives "en-us", and one with no country gives "en".
        if (language.isNullOrEmpty()){
            val country = getLanguage().locale.country.lowercase()
            language = if (TextUtils.isEmpty(country)) {
                getLanguage().locale.language
            } else {
                "${getLanguage().locale.language}-$country"
            }
        }
        // A blank fiat argument uses the saved currency value.
        val fiatCoin: String = if (fiatCoin.isNullOrEmpty()) ParticleNetwork.fiatCoin.value else fiatCoin
        var cryptoCoin: String? = cryptoCoin
        if (cryptoCoin.isNullOrEmpty()) {
            // A blank crypto coin defaults to the active chain's native currency symbol in
            // lowercase.
            cryptoCoin = ParticleNetwork.chainInfo.nativeCurrency.symbol.lowercase()
        }
        var theme = theme
        if (theme.isNullOrEmpty()) {
            // A blank theme uses the saved appearance value, for example "auto" for SYSTEM.
            theme = getAppearence().value
        }
        // chainName is passed on as given, with no default from chainInfo.
        val uri = WebUrlBuilder.buildBuyUrl(
            walletAddress,
            amount,
            fiatCoin,
            cryptoCoin,
            fixFiatCoin,
            fixFiatAmt,
            fixCryptoCoin,
            theme,
            language,
            chainName,
        )
        BrowserUtils.loadURI(activity, uri)
    }
}
