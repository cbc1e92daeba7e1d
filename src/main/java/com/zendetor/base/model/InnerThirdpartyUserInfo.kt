/*
 * Profile fields from a third-party login; any of them may be absent.
 */
package com.zendetor.base.model

data class InnerThirdpartyUserInfo(
    val id: String?,
    val name: String?,
    val email: String?,
    val picture: String?,
)
