package com.zendetor.base

import java.util.Locale

/**
 * Selectable languages, each pairing a label written in that language's own script with the Java
 * Locale to apply.
 */
enum class LanguageEnum(val value: String, val locale: Locale) {
    ZH_CN("中文 (简体)", Locale.SIMPLIFIED_CHINESE),
    ZH_TW("中文 (繁体)", Locale.TAIWAN),
    EN("English", Locale.ENGLISH),
    JA("日本語", Locale.JAPAN),
    KO("한국어", Locale.KOREA)
}
