// Stands in for the fixed https hosts the code calls (api.service.example, api.wallet-auth.example,
// rpc.walletsdk.example, rpc.wallet.example, rpc.walletkit.example, auth.service.example): one local
// MockWebServer that the JVM reaches as its https proxy (CONNECT, then TLS with a leaf certificate for
// those hosts, trusted through javax.net.ssl.trustStore). Each stand-in registers a handler per
// host and path prefix; events posted to api.service.example/analytics are answered and kept. Start it
// before the code builds its OkHttp clients.
package com.standin.tls

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

object TlsStandIn {
    val HOSTS = listOf(
        "api.service.example", "api.wallet-auth.example", "rpc.walletsdk.example",
        "rpc.wallet.example", "rpc.walletkit.example", "auth.service.example"
    )

    /** One request as a handler sees it: url carries the fixed host, path and query; request keeps its body unread, so a handler may hand it to any Dispatcher. */
    class Call(val method: String, val url: HttpUrl, val body: String, val request: RecordedRequest)

    /** The analytics service's stand-in: each event posted to it is answered and its body kept here. */
    val analytics = ConcurrentLinkedQueue<String>()

    private val handlers = ConcurrentHashMap<String, (Call) -> MockResponse>().apply {
        put("api.service.example/analytics") { analytics.add(it.body); json("{}") }
    }

    /** Answers requests to host whose path starts with pathPrefix; the longest prefix wins. */
    fun handle(host: String, pathPrefix: String, handler: (Call) -> MockResponse) {
        start()
        handlers["$host$pathPrefix"] = handler
    }

    fun json(body: String, code: Int = 200): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

    private val server: MockWebServer by lazy { launch() }

    /** Starts the server once per JVM class loader and points the JVM properties at it. */
    fun start(): Int = server.port

    private fun launch(): MockWebServer {
        val root = HeldCertificate.Builder().certificateAuthority(0).commonName("stand-in root").build()
        val leaf = HeldCertificate.Builder().commonName(HOSTS[0])
            .apply { HOSTS.forEach { addSubjectAlternativeName(it) } }
            .signedBy(root).build()
        val certs = HandshakeCertificates.Builder().heldCertificate(leaf, root.certificate).build()
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            // Keeps the tunnel loop going until TLS starts inside it.
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.method == "CONNECT") return peek()
                // Inside the tunnel HTTP/2 carries the host as :authority.
                val host = request.getHeader("Host") ?: request.getHeader(":authority") ?: ""
                val url = "https://${host.substringBefore(':')}${request.path}".toHttpUrl()
                val key = handlers.keys.filter { "${url.host}${url.encodedPath}".startsWith(it) }.maxByOrNull { it.length }
                    ?: return json("""{"message":"no stand-in for ${url.host}${url.encodedPath}"}""", 404)
                return try {
                    handlers.getValue(key)(Call(request.method ?: "", url, request.body.clone().readUtf8(), request))
                } catch (e: Exception) {
                    json("""{"message":"${e.javaClass.simpleName}"}""", 500)
                }
            }
        }
        server.useHttps(certs.sslSocketFactory(), true)
        server.start(InetAddress.getByName("127.0.0.1"), 0)

        val ks = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        ks.setCertificateEntry("stand-in-root", root.certificate)
        val file = File.createTempFile("standin-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { ks.store(it, "changeit".toCharArray()) }
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", server.port.toString())
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        return server
    }
}
