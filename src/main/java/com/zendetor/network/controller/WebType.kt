/*
 * Kinds of web flow that WebParams carries and parcels by name.
 */
package com.zendetor.network.controller

enum class WebType {
    login,
    logout,
    signAndSend,
    signTransaction,
    singMessage,
    singMessageUnique,
    wallet,
    security
}
