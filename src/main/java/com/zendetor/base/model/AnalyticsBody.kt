/*
 * The payload of AnalyticsService.active, serialized by Gson under these field names.
 */
package com.zendetor.base.model

data class AnalyticsBody(
    val loginType: String,
    val chainId: Long,
    val identity: String,
    val address: String,
    val action: String,
)
