/*
 * Names the actions that analytics events report; connect and sign successes use CONNECT and SIGN.
 */
package com.zendetor.base.analytics

enum class AnalyticsAction {
    OPEN,
    OPEN_WALLET,
    CONNECT,
    SIGN
}

/**
 * The lowercase name an enum is reported under, e.g. OPEN_WALLET gives "open_wallet".
 */
fun Enum<*>.value(): String = name.lowercase()
