/*
 * The signature comes back asynchronously through the callback rather than as a return value, and
 * eoaAddress names the signing account.
 */
package com.zendetor.base.iaa

import com.zendetor.base.data.SignOutput
import com.zendetor.base.data.WebServiceCallback

/**
 * Signs the user-operation hashes of an AA service with the EOA behind the smart account.
 */
interface MessageSigner {
    fun eoaAddress(): String

    fun signMessage(message: String, callback: WebServiceCallback<SignOutput>, chainId: Long?)
}
