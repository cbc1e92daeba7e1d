/*
 * Bridges the connect library's SignCallback to a web-service callback. An error becomes an
 * ErrorInfo with the same message and code, and a signature is wrapped in a SignOutput and
 * reported as success.
 */
package com.wallet.connect.adapter

import com.alvalix.common.SignCallback
import com.alvalix.common.model.ConnectError
import com.zendetor.base.data.ErrorInfo
import com.zendetor.base.data.SignOutput
import com.zendetor.base.data.WebServiceCallback

class SignMessageCallbackAdapter(
    private val webServiceCallback: WebServiceCallback<SignOutput>
): SignCallback {
    override fun onError(error: ConnectError) {
        webServiceCallback.failure(ErrorInfo(error.message, error.code))
    }

    override fun onSigned(signature: String) {
        webServiceCallback.success(SignOutput(signature))
    }
}
