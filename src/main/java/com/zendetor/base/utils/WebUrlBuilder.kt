/*
 * Builds a purchase page URI by adding each option as a query parameter to a fixed base address.
 */
package com.zendetor.base.utils

import android.net.Uri

import com.zendetor.base.ParticleNetwork

object WebUrlBuilder {
    fun buildBuyUrl(
        walletAddress: String? = null,
        amount: Int? = null,
        fiatCoin: String = "usd",
        cryptoCoin: String = "eth",
        fixFiatCoin: Boolean = false,
        fixFiatAmt: Boolean = false,
        fixCryptoCoin: Boolean = false,
        theme: String = "light",
        language: String = "en-us",
        chainName: String? = null
    ): Uri {
        val uriBuilder = Uri.parse("https://ramp.sdk.example").buildUpon()
        // walletAddress and amount are added only when given; every other parameter is always
        // present.
        if (!walletAddress.isNullOrEmpty()) uriBuilder.appendQueryParameter("walletAddress", walletAddress)
        uriBuilder.appendQueryParameter("fiatCoin", fiatCoin)
        uriBuilder.appendQueryParameter("cryptoCoin", cryptoCoin)
        // A given chainName is lowercased; otherwise the current chain's name is sent unchanged.
        uriBuilder.appendQueryParameter("chainName", chainName?.lowercase() ?:
        ParticleNetwork.chainInfo.name)
        if (amount != null) uriBuilder.appendQueryParameter("amount", amount.toString())
        // Booleans are sent as "true" or "false", and Uri.Builder percent-encodes every value.
        uriBuilder.appendQueryParameter("fixFiatCoin", fixFiatCoin.toString())
        uriBuilder.appendQueryParameter("fixFiatAmt", fixFiatAmt.toString())
        uriBuilder.appendQueryParameter("fixCryptoCoin", fixCryptoCoin.toString())
        uriBuilder.appendQueryParameter("theme", theme)
        uriBuilder.appendQueryParameter("language", language)
        return uriBuilder.build()
    }
}
