/*
 * Holds preference key names shared across the SDK.
 */
package com.zendetor.base.utils

object Constants {
    const val KEY_CURRENCY = "pn_setting_currency"
}
