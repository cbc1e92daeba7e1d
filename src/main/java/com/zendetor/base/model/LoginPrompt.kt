/*
 * startLogin sends value as "prompt"; a null prompt sends nothing usable there.
 */
package com.zendetor.base.model

/**
 * value is the OAuth prompt parameter passed to the login page.
 */
enum class LoginPrompt(val value: String) {
    None("none"),
    Consent("consent"),
    SelectAccount("select_account")
}
