/*
 * Display currencies, each pairing a lowercase code with its symbol (CNY and JPY share ¥).
 */
package com.zendetor.base

enum class CurrencyEnum(val value: String, val symbol: String) {
    USD("usd", "$"),
    CNY("cny", "¥"),
    JPY("jpy", "¥"),
    HKD("hkd", "HK$"),
    INR("inr", "₹"),
    KRW("krw", "₩")
}
