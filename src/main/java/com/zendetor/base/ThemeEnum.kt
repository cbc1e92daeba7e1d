/*
 * Pairs each theme with the string openBuy sends and the AppCompat night mode setAppearence
 * applies.
 */
package com.zendetor.base

import androidx.appcompat.app.AppCompatDelegate

/**
 * 主题
 */
enum class ThemeEnum(val value: String, val mode: Int) {
    SYSTEM("auto", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM),
    LIGHT("light", AppCompatDelegate.MODE_NIGHT_NO),
    DARK("dark", AppCompatDelegate.MODE_NIGHT_YES);
}
