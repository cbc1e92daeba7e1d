/*
 * loginFromWeb sends these names lower-cased as login_type, e.g. GOOGLE becomes "google".
 */
package com.zendetor.base.model

enum class LoginType {
    EMAIL,
    PHONE,
    GOOGLE,
    FACEBOOK,
    APPLE,
    TWITTER,
    DISCORD,
    GITHUB,
    TWITCH,
    MICROSOFT,
    LINKEDIN,
    JWT
}
