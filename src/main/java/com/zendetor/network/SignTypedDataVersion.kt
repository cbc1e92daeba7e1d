/*
 * Typed-data signing versions that AuthProvider chooses from the incoming RPC method.
 */
package com.zendetor.network

enum class SignTypedDataVersion {
    V1,
    V3,
    V4,
    V4Unique
}
