/*
 * Turns a serialized transaction into a typed EVMTransaction. decodeTransaction hex-decodes its
 * input and hands the resulting JSON text to createTransactionWithJson. That method normalizes the
 * type field and then picks the legacy or EIP-1559 parser.
 */
package com.zendetor.base.model

import com.zendetor.base.ParticleNetwork
import com.zendetor.base.utils.HexUtils
import org.apache.commons.codec.DecoderException
import org.json.JSONException
import org.json.JSONObject

object EVMTransactionUtil {


    @Throws(DecoderException::class, JSONException::class)
    fun decodeTransaction(transaction: String): EVMTransaction {
        return createTransactionWithJson(HexUtils.decodeWithPrefix(transaction))
    }

    @Throws(JSONException::class)
    fun createTransactionWithJson(json: String): EVMTransaction {
        val jsonObject = JSONObject(json)
        var txType = jsonObject.optString("type")
        if (txType.isEmpty()) {
            // A missing type defaults to 0x2 when the current chain supports EIP-1559, else to
            // legacy 0x0; it is written back so the parsers see an explicit type.
            txType = if (ParticleNetwork.chainInfo.isEIP1559Supported) "0x2" else "0x0"
            jsonObject.put("type", txType)
        }
        return if (txType.startsWith("0x")) {
            // Only the exact strings 0x0 and 0x2 match; any other hex type, such as 0x1, throws.
            when (txType) {
                "0x0" -> {
                    TxData.fromJson(jsonObject.toString()).toLegacyTransactionData()
                }
                "0x2" -> {
                    FeeMarketEIP1559TxData.fromJson(jsonObject.toString()).toEIP1559TransactionData()
                }
                else -> {
                    throw RuntimeException("not support type:$txType")
                }
            }
        } else {
            // compatibility mode.
            when (Integer.parseInt(txType)) {
                0 ->{
                    jsonObject.put("type", "0x0")
                    TxData.fromJson(jsonObject.toString()).toLegacyTransactionData()
                }

                2 ->{
                    // Decimal "2" is rewritten to "0x2" so the parser receives the hex form;
                    // non-numeric text makes parseInt throw NumberFormatException.
                    jsonObject.put("type", "0x2")
                    FeeMarketEIP1559TxData.fromJson(jsonObject.toString()).toEIP1559TransactionData()
                }
                else -> throw RuntimeException("not support type:$txType")
            }
        }
    }

}
