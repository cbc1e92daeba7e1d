/*
 * Two integer prompt settings: signing defaults to 1 and login prompting defaults to 0.
 */
package com.zendetor.base.model

data class SecurityAccountConfig(
    val promptSettingWhenSign: Int = 1,
    val promptMasterPasswordSettingWhenLogin: Int = 0,
)
