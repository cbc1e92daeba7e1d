// Stands in for org.p2p.solanaj.utils.crypto.Base64Utils (solanaj fork, not served): commons-codec Base64.
package org.p2p.solanaj.utils.crypto

import org.apache.commons.codec.binary.Base64

object Base64Utils {
    fun encode(data: ByteArray): String = Base64.encodeBase64String(data)
    fun decode(data: String): ByteArray = Base64.decodeBase64(data)
    fun encodeFromString(data: String): String = encode(data.toByteArray())
    fun decodeToString(data: String): String = String(decode(data))
}
