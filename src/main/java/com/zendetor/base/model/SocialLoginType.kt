/*
 * Social login providers plus JWT, each printed by toString in lowercase.
 */
package com.zendetor.base.model

enum class SocialLoginType {
    TWITTER,
    GOOGLE,
    FACEBOOK,
    APPLE,
    DISCORD,
    GITHUB,
    TWITCH,
    MICROSOFT,
    LINKEDIN,
    JWT;

    override fun toString(): String {
        // GITHUB gives "github", while name still returns "GITHUB".
        return super.toString().lowercase()
    }
}
