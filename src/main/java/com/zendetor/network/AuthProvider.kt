/*
 * Routes Ethereum JSON-RPC requests, given as a method name and a JSON params string, to
 * ParticleNetwork signing and account calls, and reports a string result through a
 * WebServiceCallback. request picks a branch by comparing the method with EVMRpcMethod values,
 * parses the params with Gson, hex-encodes the payload where the signer needs it, and passes the
 * signer a nested callback class. Each nested callback forwards failures unchanged and turns a
 * SignOutput into its signature, or an empty string when the signature is null. Chain id and
 * account queries answer at once without a signer call.
 */
package com.zendetor.network

import com.blankj.utilcode.util.LogUtils
import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.zendetor.base.ParticleNetwork
import com.zendetor.base.data.ErrorInfo
import com.zendetor.base.data.SignOutput
import com.zendetor.base.data.WebServiceCallback
import com.zendetor.base.iaa.FeeModeNative
import com.zendetor.base.model.EVMRpcMethod
import com.zendetor.base.utils.HexUtils
import com.zendetor.base.utils.str2HexStr
import com.zendetor.network.ParticleNetworkAuth.getAddress
import com.zendetor.network.ParticleNetworkAuth.signAndSendTransaction
import com.zendetor.network.ParticleNetworkAuth.signMessage
import com.zendetor.network.ParticleNetworkAuth.signTypedData
import com.zendetor.network.service.model.jsonrpc.WCEthereumTransaction

object AuthProvider {

    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    /**
     * A method matching none of the branches returns without ever calling callback. Params that
     * fail to parse or have too few elements throw here instead of reaching callback.failure.
     */
    fun request(method: String, params: String, callback: WebServiceCallback<String>) {

        LogUtils.d("AuthProvider", "params:$params")

        if (method == EVMRpcMethod.ETH_PERSONAL_SIGN.value) {
            // Only the first array element is signed as the message; an empty array throws
            // IndexOutOfBoundsException.
            val message = gson.fromJson<List<String>>(params)
            ParticleNetwork.signMessage(message[0], PersonalSignCallback(callback));
        } else if (method == EVMRpcMethod.ETH_SIGN_TYPE_DATA_V1.value) {
            val message = gson.fromJson<List<String>>(params)
            // The typed data is the second params element; its UTF-8 bytes are hex-encoded with a
            // prefix before signing.
            val msgByteArray = message[1].toByteArray()
            val hexStr = HexUtils.encodeWithPrefix(msgByteArray)
            ParticleNetwork.signTypedData(hexStr, SignTypedDataVersion.V1,SignTypedDataV1Callback(callback) )
        } else if (method == EVMRpcMethod.ETH_SIGN_TYPE_DATA_V3.value) {
            val message = gson.fromJson<List<String>>(params)
            // Same encoding as the V1 branch, sent with version V3.
            val msgByteArray = message[1].toByteArray()
            val hexStr = HexUtils.encodeWithPrefix(msgByteArray)
            ParticleNetwork.signTypedData(hexStr, SignTypedDataVersion.V3,SignTypedDataV3Callback(callback) )
        } else if (method == EVMRpcMethod.ETH_SIGN_TYPE_DATA.value || method == EVMRpcMethod.ETH_SIGN_TYPE_DATA_V4.value){
            // Read as a JsonArray because the second element may be either a JSON object or a
            // string holding JSON.
            val message = gson.fromJson<JsonArray>(params)
            val typedData = message[1]
            // An object is turned back into compact JSON text; any other element is read as its
            // string value.
            val typedDataString = if (typedData.isJsonArray) {
                typedData.asString
            } else if (typedData.isJsonObject) {
                typedData.toString()
            } else {
                typedData.asString
            }
            LogUtils.d("AuthProvider", "typedDataString:$typedDataString")
            val msgByteArray = typedDataString.toByteArray()
            val hexStr = HexUtils.encodeWithPrefix(msgByteArray)
            ParticleNetwork.signTypedData(hexStr, SignTypedDataVersion.V4,SignTypedDataV4Callback(callback) )
        } else if (method == EVMRpcMethod.ETH_SEND_TRANSACTION.value) {
            val arr = gson.fromJson<JsonArray>(params)
            // The first params element holds the transaction object.
            val element = arr.get(0)
            val transaction = gson.fromJson<WCEthereumTransaction>(element)
            // A missing chainId is filled from the current chain, so chain 137 becomes "0x89".
            if (transaction.chainId == null) {
                transaction.chainId = "0x${ParticleNetwork.getChainId().toString(16)}"
            }
            LogUtils.d("AuthProvider", "chainId:${transaction.chainId}")
            LogUtils.d("AuthProvider", "transaction:${gson.toJson(transaction)}")

            // The completed transaction JSON is converted with str2HexStr and sent with the native
            // fee mode.
            ParticleNetwork.signAndSendTransaction(gson.toJson(transaction).str2HexStr(),SendTransactionCallback(callback), FeeModeNative())
        } else if (method == EVMRpcMethod.ETH_CHAINID.value) {
            // Hex with a 0x prefix, so chain 1 gives "0x1".
            callback.success("0x" + ParticleNetwork.getChainId().toString(16))
        }  else if (method == EVMRpcMethod.ETH_ACCOUNTS.value || method == EVMRpcMethod.ETH_REQUESTACCOUNTS.value) {
            // Both account methods return a one-element JSON array holding the current address.
            callback.success(gson.toJson(listOf(ParticleNetwork.getAddress()) ))
        }
    }


    /**
     * Maps a SignOutput to its signature string; the V1, V3 and V4 typed-data callbacks below
     * repeat this same mapping.
     */
    class PersonalSignCallback(private val callback: WebServiceCallback<String>) :
        WebServiceCallback<SignOutput> {
        override fun success(output: SignOutput) {
            val signature = output.signature
            callback.success(signature ?: "")
        }

        override fun failure(errMsg: ErrorInfo) {
            callback.failure(errMsg)
        }
    }

    class SignTypedDataV1Callback(private val callback: WebServiceCallback<String>) :
        WebServiceCallback<SignOutput> {
        override fun success(output: SignOutput) {
            val signature = output.signature
            callback.success(signature ?: "")
        }

        override fun failure(errMsg: ErrorInfo) {
            callback.failure(errMsg)
        }
    }

    class SignTypedDataV3Callback(private val callback: WebServiceCallback<String>) :
        WebServiceCallback<SignOutput> {
        override fun success(output: SignOutput) {
            val signature = output.signature
            callback.success(signature ?: "")
        }

        override fun failure(errMsg: ErrorInfo) {
            callback.failure(errMsg)
        }
    }

    class SignTypedDataV4Callback(private val callback: WebServiceCallback<String>) :
        WebServiceCallback<SignOutput> {
        override fun success(output: SignOutput) {
            val signature = output.signature
            callback.success(signature ?: "")
        }

        override fun failure(errMsg: ErrorInfo) {
            callback.failure(errMsg)
        }
    }

    /**
     * For a sent transaction, the signature field of SignOutput is what reaches the caller as the
     * result.
     */
    class SendTransactionCallback(private val callback: WebServiceCallback<String>) : WebServiceCallback<SignOutput> {
        override fun success(output: SignOutput) {
            val signature = output.signature
            callback.success(signature ?: "")
        }

        override fun failure(errMsg: ErrorInfo) {
            callback.failure(errMsg)
        }
    }
}
