/*
 * Tests ParticleNetwork's process-wide settings under Robolectric: chain capability flags, the
 * ramp URL built by openBuy, and the AA service registry. Before each test, init() brings the SDK
 * up on DEV and Ethereum. After each test, reset() puts back every value the tests change, because
 * these values outlive a single test in the sandbox. The AA services come from aaService as
 * dynamic proxies that answer only three methods, so any other IAAService call throws
 * UnsupportedOperationException.
 */
package com.zendetor.base

import android.app.Activity
import android.content.Intent
import com.alvalix.common.model.Account
import com.ixririo.adapter.SolanaConnectAdapter
import com.standin.tls.TlsStandIn
import com.zendetor.base.iaa.IAAProvider
import com.zendetor.base.iaa.IAAService
import com.zendetor.base.model.SmartAccountInfo
import com.zendetor.connect.model.AdapterAccount
import com.zendetor.connect.model.getSmartAccounts
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import network.particle.chains.ChainInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ParticleNetworkTest {

    @Before
    fun init() {
        // init reports analytics on the shared client, so the stand-in's trust must be in place first.
        TlsStandIn.start()
        ParticleNetwork.init(RuntimeEnvironment.getApplication(), Env.DEV, ChainInfo.Ethereum)
        // A repeat init is ignored, so a chain left by an earlier test in the same sandbox
        // (Polygon or BNBChain from the AA test) would remain; setting chainInfo directly puts
        // every test back on Ethereum.
        ParticleNetwork.chainInfo = ChainInfo.Ethereum
    }

    /**
     * Undoes language, theme, fiat coin and the AA registry, ending with a current service whose
     * AA mode is off, so isSupportedERC4337 and isAAServiceEnable start false whatever order the
     * tests run in.
     */
    @After
    fun reset() {
        ParticleNetwork.updateAppContextLanguage(LanguageEnum.EN)
        ParticleNetwork.setAppearence(ThemeEnum.SYSTEM)
        with(ParticleNetwork) { fiatCoin = CurrencyEnum.USD }
        ParticleNetwork.registerAAServices { emptyList() }
        ParticleNetwork.setAAService(aaService("off", emptyList(), false))
    }

    @Test
    fun settingsRoundTripAndProjectIdsComeFromTheManifest() {
        assertTrue(ParticleNetwork.isSdkInitialized())
        // A repeat init is ignored: env and chain stay as the first call set them.
        val env = ParticleNetwork.env
        // The second call asks for a different env (STAGING, or DEV when the first was STAGING)
        // and a different chain, so the asserts below pass only if it changed nothing.
        ParticleNetwork.init(RuntimeEnvironment.getApplication(), if (env == Env.STAGING) Env.DEV else Env.STAGING, ChainInfo.Solana)
        assertEquals(env, ParticleNetwork.env)
        // isDebug is expected for every env except PRODUCTION; after the DEV init it is true.
        assertEquals(env != Env.PRODUCTION, ParticleNetwork.isDebug())
        assertEquals(ChainInfo.Ethereum, ParticleNetwork.chainInfo)
        assertEquals("staging", Env.STAGING.toString())

        ParticleNetwork.setLanguage(LanguageEnum.JA)
        assertEquals(LanguageEnum.JA, ParticleNetwork.getLanguage())
        ParticleNetwork.setAppearence(ThemeEnum.DARK)
        assertTrue(ParticleNetwork.isDarkMode())
        ParticleNetwork.setAppearence(ThemeEnum.LIGHT)
        assertFalse(ParticleNetwork.isDarkMode())
        with(ParticleNetwork) {
            fiatCoin = CurrencyEnum.KRW
            assertEquals(CurrencyEnum.KRW, fiatCoin)
        }

        // Fixed strings: they must match the ids the test application is set up with.
        assertEquals("sample-project-id", ParticleNetwork.getProjectUUID())
        assertEquals("sample-app-id", ParticleNetwork.getProjectAppUUID())
        assertEquals("sample-client-key", ParticleNetwork.getProjectClientID())
    }

    @Test
    fun openBuyOpensTheRampPageWithGivenAndDefaultedValues() {
        // These settings feed the parameters openBuy is not given: fiatCoin becomes jpy, theme
        // dark and language zh-cn in the URL.
        ParticleNetwork.updateAppContextLanguage(LanguageEnum.ZH_CN)
        ParticleNetwork.setAppearence(ThemeEnum.DARK)
        with(ParticleNetwork) { fiatCoin = CurrencyEnum.JPY }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // Given values come back as text, with the chain name lowercased: Polygon gives polygon,
        // 100 gives 100, true gives true; fixFiatCoin and cryptoCoin, not passed, are expected as
        // false and eth.
        ParticleNetwork.openBuy(activity, walletAddress = "0xabc", amount = 100, chainName = "Polygon", fixFiatAmt = true)

        // Robolectric records the intent rather than starting anything; it is null if openBuy
        // started no activity, and reading its data then fails.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        val uri = intent.data!!
        assertEquals("ramp.sdk.example", uri.host)
        val expected = mapOf(
            "walletAddress" to "0xabc", "amount" to "100", "chainName" to "polygon", "fixFiatAmt" to "true",
            "fixFiatCoin" to "false", "fiatCoin" to "jpy", "cryptoCoin" to "eth", "theme" to "dark", "language" to "zh-cn",
        )
        // The key is the assertion message, so a mismatch names the parameter that differs.
        expected.forEach { (key, value) -> assertEquals(key, value, uri.getQueryParameter(key)) }
    }

    @Test
    fun chainCapabilityLists() {
        assertTrue(ChainInfo.Solana.isSupportedSwap)
        assertFalse(ChainInfo.Tron.isSupportedSwap)
        assertTrue(ChainInfo.Base.isSupportedBridge)
        assertFalse(ChainInfo.Solana.isSupportedBridge)
        assertEquals(ChainInfo.Ethereum, ChainInfo.supportedBridgeChains.first())
        assertTrue(ChainInfo.Tron.isSupportedBuy)
        assertFalse(ChainInfo.Fantom.isSupportedBuy)
        assertTrue(ChainInfo.ArbitrumNova.isSupportedDAppSwap)
        assertEquals("https://arbswap.io/?chainId=42170", ChainInfo.ArbitrumNova.dAppSwapUrl)
        assertNull(ChainInfo.Ethereum.dAppSwapUrl)
        assertTrue(ChainInfo.Tron.isSupportedDID)
        assertFalse(ChainInfo.Solana.isSupportedDID)
        assertTrue(ChainInfo.Tron.isTron)
        assertFalse(ChainInfo.Ethereum.isTron)
        assertTrue("0xEeeeeEeeeEeEeeEeEeEeeEEEeeeeEeeeeeeeEEeE".isEvmNativeAddress())
        assertTrue("NATIVE".isEvmNativeAddress())
        assertFalse("0xdAC17F958D2ee523a2206206994597C13D831ec7".isEvmNativeAddress())

        // ERC-4337 follows the AA service's chain list, and only while AA mode is on.
        ParticleNetwork.setAAService(aaService("A", listOf(ChainInfo.Polygon.id), true))
        // Service A lists only Polygon with AA mode on, so Polygon passes and Ethereum does not; B
        // keeps the same list with the mode off and Polygon turns false, so both conditions are
        // needed.
        assertTrue(ChainInfo.Polygon.isSupportedERC4337)
        assertFalse(ChainInfo.Ethereum.isSupportedERC4337)
        ParticleNetwork.setAAService(aaService("B", listOf(ChainInfo.Polygon.id), false))
        assertFalse(ChainInfo.Polygon.isSupportedERC4337)
    }

    @Test
    fun aaServiceRegistryPersistsTheChoiceAndGuardsSends() {
        val first = aaService("SIMPLE", listOf(ChainInfo.Polygon.id), true)
        ParticleNetwork.registerAAServices { listOf(first) }
        ParticleNetwork.setAAService(first)
        assertTrue(ParticleNetwork.isAAServiceEnable())

        // After a restart the persisted name and version pick the newly registered service.
        val restored = aaService("SIMPLE", listOf(ChainInfo.Polygon.id), true)
        ParticleNetwork.registerAAServices { listOf(restored) }
        assertSame(restored, ParticleNetwork.getAAService())
        ParticleNetwork.registerAAServices { emptyList() }
        assertFalse(ParticleNetwork.isAAServiceEnable())

        // assertAASend is expected to return on Polygon, which these services list, and to throw
        // on BNBChain, which none lists.
        ParticleNetwork.chainInfo = ChainInfo.Polygon
        ParticleNetwork.assertAASend()
        ParticleNetwork.chainInfo = ChainInfo.BNBChain
        assertThrows(RuntimeException::class.java) { ParticleNetwork.assertAASend() }

        val accounts = AdapterAccount(SolanaConnectAdapter(), listOf(Account("eoa1"), Account("eoa2")))
        // The expected output is the proxy's: getSmartAccounts maps each EOA x to smart-x in input
        // order, so eoa1 and eoa2 give smart-eoa1 and smart-eoa2.
        val smart = runBlocking { accounts.getSmartAccounts() }
        assertEquals(listOf("eoa1", "eoa2"), smart.map { it.eoaAddress })
        assertEquals(listOf("smart-eoa1", "smart-eoa2"), smart.map { it.smartAccountAddress })
    }

    /** The caller's AA service: its provider, its mode, and a smart account per EOA. */
    private fun aaService(name: String, chainIds: List<Long>, aaMode: Boolean): IAAService {
        val provider = object : IAAProvider {
            override val apiName = name
            override val uiDisplayName = name
            override var version = "1.0.0"
            override val supportedChainIds = chainIds
            override val supportedChainInfos = emptyList<ChainInfo>()
            override val batchTx = false
        }
        // The handler switches on the method name alone and throws for everything else, including
        // the toString, equals and hashCode calls Proxy also routes here, so printing the service
        // or using it as a map key throws.
        return Proxy.newProxyInstance(IAAService::class.java.classLoader, arrayOf(IAAService::class.java)) { _, method, args ->
            when (method.name) {
                "getIaaProvider" -> provider
                "isAAModeEnable" -> aaMode
                "getSmartAccounts" -> (args[0] as List<*>).map {
                    // Of these positional values the tests read only eoaAddress and
                    // smartAccountAddress, filled with the EOA and smart-EOA.
                    SmartAccountInfo(137, 0, "0xentry", "$it", null, null, null, 0, false, "$it", "smart-$it", 0, "1.0.0", name)
                }
                else -> throw UnsupportedOperationException(method.name)
            }
        } as IAAService
    }
}
