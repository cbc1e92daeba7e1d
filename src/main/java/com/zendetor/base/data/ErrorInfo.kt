/*
 * The error handed to WebServiceCallback.failure, also parsed from a redirect's error JSON.
 */
package com.zendetor.base.data

data class ErrorInfo(val message: String, val code: Int)
