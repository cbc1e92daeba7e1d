// Stands in for org.p2p.solanaj.model.types.RpcResponse (solanaj fork, not served): a JSON-RPC 2.0 answer.
package org.p2p.solanaj.model.types

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.JsonAdapter
import java.lang.reflect.Type

class RpcResponse<T>(
    /** A string result as it is; any other JSON result (object, array, number) as its JSON text. */
    @field:JsonAdapter(ResultText::class) val result: T?,
    val error: Error?,
    val id: String?
) {
    class Error(val code: Long, val message: String)

    class ResultText : JsonDeserializer<Any> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Any =
            if (json.isJsonPrimitive && json.asJsonPrimitive.isString) json.asString else json.toString()
    }
}
