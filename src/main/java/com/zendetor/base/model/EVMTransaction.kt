/*
 * The base for EVM transactions that travel as ITransactionData.
 */
package com.zendetor.base.model

import com.blankj.utilcode.util.GsonUtils
import com.zendetor.base.utils.HexUtils
import org.p2p.solanaj.core.ITransactionData

/**
 * encode gives the 0x-hex of the transaction's JSON, the form EVMTransactionUtil.decodeTransaction reads.
 */
abstract class EVMTransaction : ITransactionData {
    /**
     * Gson serializes the runtime subclass, so a LegacyTransactionData encodes all of its own
     * fields.
     */
    override fun encode(): String = HexUtils.encodeWithPrefix(GsonUtils.toJson(this).toByteArray())
}
