package com.telraren.dramax.support

import java.io.FileInputStream
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.LinkedBlockingQueue
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.rules.ExternalResource

/**
 * The API server for a test: a local server that the app's own client reaches at its fixed base
 * URL through the JVM's proxy and trust-store settings (pom.xml). It tunnels the client's CONNECT,
 * then answers each request with [answer], by default 404.
 */
class ApiServer : ExternalResource() {
    private val server = MockWebServer()
    private val received = LinkedBlockingQueue<RecordedRequest>()

    /** Answers each request; replace it in a test. */
    @Volatile
    var answer: (RecordedRequest) -> MockResponse = { MockResponse().setResponseCode(404) }

    override fun before() {
        server.useHttps(sslContext().socketFactory, true)
        server.dispatcher = object : Dispatcher() {
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.method == "CONNECT") return MockResponse()
                received.add(request)
                return answer(request)
            }
        }
        server.start(InetAddress.getByName(System.getProperty("https.proxyHost")), Integer.getInteger("https.proxyPort")!!)
    }

    override fun after() {
        server.shutdown()
    }

    /**
     * The next request the app sent to a path starting with [path] (any path when null), waiting
     * up to [seconds] for it; requests to other paths stay.
     */
    fun takeRequest(path: String? = null, seconds: Long = 10): RecordedRequest {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            synchronized(received) {
                received.firstOrNull { path == null || it.path!!.startsWith(path) }?.let {
                    received.remove(it)
                    return it
                }
            }
            check(System.currentTimeMillis() < end) { "no request to ${path ?: "any path"} within $seconds s" }
            Thread.sleep(20)
        }
    }

    /** The requests received and not yet taken. */
    fun pending(): List<RecordedRequest> = received.toList()

    private fun sslContext(): SSLContext {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("test.tls.keystore")).use { keys.load(it, password) }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        factory.init(keys, password)
        return SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) }
    }
}
