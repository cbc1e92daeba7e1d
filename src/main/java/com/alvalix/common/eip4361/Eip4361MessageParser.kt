/*
 * Parses the EIP-4361 text that Eip4361MessageSerializer writes back into an Eip4361Message. It
 * splits on newlines, reads fixed positions before the URI line and reads key-value lines after
 * it.
 */
package com.alvalix.common.eip4361

object Eip4361MessageParser {
    fun fromString(message: String): Eip4361Message {
        val lines = message.split("\n")
        val uriAt = lines.indexOfFirst { it.startsWith("URI: ") }
        // Throws IllegalArgumentException unless the first line ends with HEADER and a URI line
        // comes after the address.
        require(lines[0].endsWith(Eip4361MessageSerializer.HEADER) && uriAt > 1) { "not an EIP-4361 message" }
        val resourcesAt = lines.indexOf("Resources:").let { if (it < 0) lines.size else it }
        // Each line up to Resources splits at its first ": "; a missing URI, Nonce, Version or
        // Chain ID makes getValue throw.
        val fields = lines.subList(uriAt, resourcesAt).associate { it.substringBefore(": ") to it.substringAfter(": ") }
        // description joins the lines between the address and the URI and trims outer newlines, so
        // ["", "Hi", ""] becomes "Hi".
        return Eip4361Message(
            host = lines[0].removeSuffix(Eip4361MessageSerializer.HEADER),
            address = lines[1],
            description = lines.subList(2, uriAt).joinToString("\n").trim('\n'),
            uri = fields.getValue("URI"),
            nonce = fields.getValue("Nonce"),
            version = fields.getValue("Version").toInt(),
            chainId = fields.getValue("Chain ID").toLong(),
            issuedAt = fields["Issued At"],
            expirationTime = fields["Expiration Time"],
            notBefore = fields["Not Before"],
            requestId = fields["Request ID"],
            resources = if (resourcesAt < lines.size) lines.drop(resourcesAt + 1).map { it.removePrefix("- ") } else null
        )
    }
}
