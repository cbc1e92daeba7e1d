/*
 * Prompt modes with integer codes 0 to 3, where two entries share the code 3.
 */
package com.zendetor.base.model

enum class SecurityAccountConfigPromptSetting(val value: Int) {
    NONE(0),
    ONCE(1),
    ALWAYS(2),
    FORCE(3),
    FORCE_IGNORE_SET_REMIND(3);
}
