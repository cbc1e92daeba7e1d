/*
 * Exposes a fixed public address as a message signer. eoaAddress returns that address, and
 * signMessage routes signing through the WalletConnect adapter, converting the outcome for the
 * web-service callback.
 */
package com.wallet.connect.adapter

import com.zendetor.base.data.SignOutput
import com.zendetor.base.data.WebServiceCallback
import com.zendetor.base.iaa.MessageSigner

class MessageSignerAdapter(
    private val adapter: BaseWalletConnectAdapter,
    private val publicAddress: String
): MessageSigner {

    override fun eoaAddress(): String {
        return publicAddress
    }

    override fun signMessage(
        message: String,
        webServiceCallback: WebServiceCallback<SignOutput>,
        chainId: Long?) {
        adapter.signMessage(publicAddress, message, SignMessageCallbackAdapter(webServiceCallback))
    }
}
