/*
 * Supported login methods, meaning email, phone and social providers, each printed by toString in
 * lowercase.
 */
package com.zendetor.base.model

enum class SupportLoginType {
    EMAIL,
    PHONE,
    FACEBOOK,
    GOOGLE,
    APPLE,
    TWITTER,
    DISCORD,
    GITHUB,
    TWITCH,
    MICROSOFT,
    LINKEDIN;

    override fun toString(): String {
        return super.toString().lowercase()
    }
}
