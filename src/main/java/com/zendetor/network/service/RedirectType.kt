/*
 * Two redirect kinds, each holding a string equal to its name.
 */
package com.zendetor.network.service

enum class RedirectType(val value: String) {
    login("login"),
    logout("logout")
}
