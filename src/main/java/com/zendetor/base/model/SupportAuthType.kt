/*
 * Auth methods as single-bit flags, so a set of them can be combined into one Int mask with
 * bitwise or.
 */
package com.zendetor.base.model

enum class SupportAuthType(val value: Int) {
    NONE(1 shl 0),
    APPLE(1 shl 1),
    GOOGLE(1 shl 2),
    FACEBOOK(1 shl 3),
    TWITTER(1 shl 4),
    DISCORD(1 shl 5),
    GITHUB(1 shl 6),
    TWITCH(1 shl 7),
    MICROSOFT(1 shl 8),
    LINKEDIN(1 shl 9),
    EMAIL(1 shl 10),
    PHONE(1 shl 11),
    /**
     * Twelve one bits cover NONE (bit 0) through PHONE (bit 11), giving 4095.
     */
    ALL(0b111111111111);

    override fun toString(): String {
        return super.toString().lowercase()
    }
}
