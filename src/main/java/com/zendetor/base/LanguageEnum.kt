package com.zendetor.base

import java.util.Locale
import java.util.Objects

enum class LanguageEnum(val value: String, val locale: Locale) {
    /**
     * requireNonNull makes a null Java locale constant fail during enum initialisation with a
     * named message. It does not fail later.
     */
    ZH_CN("中文 (简体)", Objects.requireNonNull<Locale>(Locale.SIMPLIFIED_CHINESE, "SIMPLIFIED_CHINESE must not be null")),
    ZH_TW("中文 (繁体)", Objects.requireNonNull<Locale>(Locale.TAIWAN, "TAIWAN must not be null")),
    EN("English", Objects.requireNonNull<Locale>(Locale.ENGLISH, "ENGLISH must not be null")),
    JA("日本語", Objects.requireNonNull<Locale>(Locale.JAPAN, "JAPAN must not be null")),
    KO("한국어", Objects.requireNonNull<Locale>(Locale.KOREA, "KOREA must not be null"))
}
