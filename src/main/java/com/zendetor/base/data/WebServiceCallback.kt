/*
 * AuthWebHelper clears its stored callback before calling one of these, so each callback is
 * answered at most once.
 */
package com.zendetor.base.data

interface WebServiceCallback<T> {
    fun success(output: T)

    fun failure(errMsg: ErrorInfo)
}
