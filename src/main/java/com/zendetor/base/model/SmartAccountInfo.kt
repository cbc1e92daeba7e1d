/*
 * Smart account data whose properties are all open, so subclasses can override any of them. The
 * factory, fallback handler and implementation addresses are nullable, and all other fields are
 * required.
 */
package com.zendetor.base.model

open class SmartAccountInfo(
    open val chainId: Long,
    open val createdAt: Long,
    open val entryPointAddress: String,
    open val eoaAddress: String,
    open val factoryAddress: String?,
    open val fallBackHandlerAddress: String?,
    open val implementationAddress: String?,
    open val index: Int,
    open val isDeployed: Boolean,
    open val owner: String,
    open val smartAccountAddress: String,
    open val updatedAt: Long,
    open val version: String,
    open val name: String,
)
