/*
 * A JSON-RPC reply: error is set instead of result when the call fails.
 */
package com.zendetor.base.model

import com.zendetor.base.data.ErrorInfo

data class JsonRpcResponse<T>(val id: Long?, val result: T?, val error: ErrorInfo?)
