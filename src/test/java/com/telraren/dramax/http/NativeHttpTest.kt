/*
 * Checks the NativeHttpRequest bridge method against the mock API server. Replies are maps of
 * httpCode, data and streamId. The request is built from baseUrl, path, method, query parameters
 * and a JSON body. Event-stream answers are forwarded as sseStream events that carry byte arrays
 * and end with a state event, and closeNativeStream can force that end early. Failed connections
 * and timeouts map to 1001 and an unparsable address to 1002. cacheControl options decide whether
 * the server or the cache answers, and stale cache hits come back as 1002 or 1003.
 */
package com.telraren.dramax.http

import com.telraren.dramax.support.ApiServer
import com.telraren.dramax.support.AppRunner
import com.telraren.dramax.support.Dart
import io.flutter.plugin.common.FlutterException
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppRunner::class)
class NativeHttpTest {
    @get:Rule
    val api = ApiServer()
    /**
     * listen() makes dart collect event-channel events, which streamEvents reads by channel name.
     */
    private val dart = Dart().listen()

    /**
     * Every request uses the same baseUrl. Entries in extra are added to the defaults or replace
     * them, since the right-hand map wins in +. The reply is cast to a map.
     */
    private fun request(path: String, method: String = "GET", extra: Map<String, Any?> = emptyMap()) =
        dart.call("NativeHttpRequest", mapOf("baseUrl" to "https://api.service.example", "path" to path, "method" to method) + extra) as Map<*, *>

    private fun answer(path: String, response: () -> MockResponse) {
        // Any other path answers 404.
        api.answer = { if (it.path!!.startsWith(path)) response() else MockResponse().setResponseCode(404) }
    }

    @Test
    fun requestWithQueryOrJsonBody() {
        answer("/rest/v1/native") { MockResponse().setBody("""{"ok":1}""") }
        assertEquals(mapOf("httpCode" to 200, "data" to """{"ok":1}""", "streamId" to ""),
            request("/rest/v1/native/get", extra = mapOf("queryParameters" to mapOf("a" to "x y", "n" to 2))))
        val get = api.takeRequest("/rest/v1/native")
        // The space is encoded as %20 and the number is sent as its text, in the order given.
        assertEquals("/rest/v1/native/get?a=x%20y&n=2", get.path)
        assertEquals("1.20.0+3520.e2a4346", get.getHeader("X-API-VERSION")) // the app's own client
        // Each method that carries a body sends the data string as the raw body with a JSON
        // content type.
        for (method in listOf("POST", "PUT", "PATCH")) {
            assertEquals(200, request("/rest/v1/native/put", method, mapOf("data" to """{"x":1}"""))["httpCode"])
            val sent = api.takeRequest("/rest/v1/native")
            assertEquals(listOf(method, """{"x":1}"""), listOf(sent.method, sent.body.readUtf8()))
            assertTrue(sent.getHeader("Content-Type")!!.startsWith("application/json"))
        }
    }

    /**
     * Every sseStream event, parsed as JSON and filtered to one streamId, in arrival order.
     */
    private fun streamEvents(streamId: String) = dart.events("sseStream").map(::JSONObject).filter { it.getString("streamId") == streamId }

    /**
     * Data events (those without state) carry byte arrays. Their bytes are joined in order before
     * UTF-8 decoding, so a character split across two events still decodes whole.
     */
    private fun streamed(streamId: String) = streamEvents(streamId).filter { !it.has("state") }
        .flatMap { e -> (0 until e.getJSONArray("data").length()).map { e.getJSONArray("data").getInt(it).toByte() } }
        .toByteArray().decodeToString()

    @Test
    fun eventStreamSentAsEventsUntilEndErrorOrClose() {
        val body = "data: one\n\ndata: two\n\n"
        answer("/rest/v1/sse") { MockResponse().setHeader("Content-Type", "text/event-stream").setBody(body) }
        // A streaming request answers at once with data "{}" and its streamId; the body follows as
        // events.
        assertEquals(mapOf("httpCode" to 200, "data" to "{}", "streamId" to "s1"), request("/rest/v1/sse", extra = mapOf("streamId" to "s1")))
        Dart.waitFor { streamEvents("s1").any { it.has("state") } }
        // The stream's last event is StreamEnd, and the joined data equals the body byte for byte.
        assertEquals("StreamEnd", streamEvents("s1").last().getString("state"))
        assertEquals(body, streamed("s1"))

        answer("/rest/v1/sse") {
            MockResponse().setHeader("Content-Type", "text/event-stream").setBody(body)
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
        }
        request("/rest/v1/sse", extra = mapOf("streamId" to "s2"))
        Dart.waitFor { streamEvents("s2").any { it.has("state") } }
        assertEquals("StreamError", streamEvents("s2").last().getString("state"))

        answer("/rest/v1/sse") {
            // The body is 22 bytes repeated 20 times, 440 bytes in all. At 8 bytes per 50 ms that
            // is 55 chunks, about 2.75 s, so the close below lands partway through.
            MockResponse().setHeader("Content-Type", "text/event-stream").setBody(body.repeat(20)).throttleBody(8, 50, TimeUnit.MILLISECONDS)
        }
        request("/rest/v1/sse", extra = mapOf("streamId" to "s3"))
        Dart.waitFor { streamed("s3").isNotEmpty() }
        // closeNativeStream answers an empty string, and the stream it cuts still ends with
        // StreamEnd, not StreamError.
        assertEquals("", dart.call("closeNativeStream"))
        Dart.waitFor { streamEvents("s3").any { it.has("state") } }
        assertEquals("StreamEnd", streamEvents("s3").last().getString("state"))
        // Fewer than the 440 bytes arrived, so the stream really was cut short.
        assertTrue(streamed("s3").length < body.length * 20)
    }

    @Test
    fun failureCodes() {
        answer("/rest/v1/native") { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) }
        // A connection dropped after the request is sent is reported as httpCode 1001.
        assertEquals(1001, request("/rest/v1/native/fail")["httpCode"])
        // a timeout of its own, shorter than the shared client's
        answer("/rest/v1/native") { MockResponse().setHeadersDelay(2, TimeUnit.SECONDS) }
        // The same 2 s header delay fails at 300 ms and succeeds at 5000 ms, so apiTimeout applies
        // to each request on its own.
        assertEquals(1001, request("/rest/v1/native/slow", extra = mapOf("apiTimeout" to 300))["httpCode"])
        assertEquals(200, request("/rest/v1/native/slow", extra = mapOf("apiTimeout" to 5000))["httpCode"])
        // a release build answers an address that does not parse
        assertEquals(mapOf("httpCode" to 1002, "data" to "", "streamId" to ""), request("::"))
        // Without a method, the call fails with a FlutterException whose code is "-1" instead of
        // returning a reply map.
        val missing = runCatching { dart.call("NativeHttpRequest", mapOf("baseUrl" to "https://api.service.example", "path" to "/x")) }
        assertEquals("-1", (missing.exceptionOrNull() as FlutterException).code)
    }

    @Test
    fun cacheControl() {
        var version = 0
        // Each request that reaches the server bumps version, so data tells which answer was
        // served, and version counts the server hits.
        answer("/rest/v1/cached") { MockResponse().setBody("v${++version}") }
        val store = mapOf("cacheControl" to mapOf("maxAgeResponse" to 60))
        assertEquals("v1", request("/rest/v1/cached/a", extra = store)["data"])
        // maxAgeResponse also goes to the server as a header of the same name.
        assertEquals("60", api.takeRequest("/rest/v1/cached").getHeader("maxAgeResponse"))
        // maxAgeRequest 60 is answered with v1 from the cache, without a server hit.
        assertEquals("v1", request("/rest/v1/cached/a", extra = mapOf("cacheControl" to mapOf("maxAgeRequest" to 60)))["data"])
        assertEquals("v2", request("/rest/v1/cached/a")["data"]) // no cache control: from the server
        // With enableCache false, the request goes to the server, which makes the third hit.
        assertEquals("v3", request("/rest/v1/cached/a", extra = mapOf("cacheControl" to mapOf("enableCache" to false)))["data"])

        // stale answers: 1002, or 1003 when asked to tell no connection
        request("/rest/v1/cached/stale", extra = mapOf("cacheControl" to mapOf("maxAgeResponse" to 0)))
        // The previous call stored v4 with max age 0, the fourth hit. This call and the next one
        // are answered from the cache within maxStale 600, so version ends at 4.
        val stale = request("/rest/v1/cached/stale", extra = mapOf("cacheControl" to mapOf("maxStale" to 600)))
        assertEquals(listOf(1002, "v4"), listOf(stale["httpCode"], stale["data"]))
        assertEquals(1003, request("/rest/v1/cached/stale", extra = mapOf("cacheControl" to mapOf("maxStale" to 600, "noConnectTrigger" to true)))["httpCode"])
        assertEquals(4, version)
    }
}
