/*
 * A completion signal carrying no payload or error detail.
 */
package com.zendetor.base.model

interface ResultCallback {
    fun success()

    fun failure()
}
