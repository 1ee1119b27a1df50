/*
 * Records each call as a single log line holding the method, URL, request body, elapsed time and,
 * for JSON replies, the response body. Bodies are read from copies, so the request still sends and
 * the caller can still read the response. A failed call is logged before its exception is
 * rethrown. Output goes through the replaceable logger field, whose default writes trimmed text to
 * VNetLog at debug level.
 */
package com.telraren.dramax.infrastructure.vnet.core.interceptor

import com.telraren.dramax.infrastructure.vnet.log.VNetLog
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmField
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.internal.http.promisesBody
import okio.Buffer
import okio.BufferedSource

class NetLogInterceptor : Interceptor {
    @JvmField
    var logger: Logger = Logger.DEFAULT

    interface Logger {
        fun log(message: String)

        companion object {
            @JvmField
            val DEFAULT: Logger = DefaultLogger()

            class DefaultLogger : Logger {
                override fun log(message: String) {
                    VNetLog.debug("NetData", message.trim())
                }
            }
        }
    }

    /**
     * A Content-Encoding that is absent, identity or gzip counts as readable, so only other
     * encodings cause a body to be skipped.
     */
    fun isEncoded(headers: Headers): Boolean {
        val contentEncoding = headers["Content-Encoding"] ?: return false
        return !contentEncoding.equals("identity", ignoreCase = true)
                && !contentEncoding.equals("gzip", ignoreCase = true)
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val logSB = StringBuffer()
        val request: Request = chain.request()
        val requestBody: RequestBody? = request.body
        logSB.append("method:")
        logSB.append(request.method)
        logSB.append(",url:")
        logSB.append(request.url)
        logSB.append(" ,requestBody:")
        if (requestBody == null) {
            logSB.append("(no body)")
        } else if (isEncoded(request.headers)) {
            logSB.append("(encoded body omitted)")
        } else if (requestBody.isDuplex()) {
            logSB.append("(duplex request body omitted)")
        } else if (requestBody.isOneShot()) {
            logSB.append("(one-shot body omitted)")
        } else {
            try {
                val buffer = Buffer()
                requestBody.writeTo(buffer)
                // The copy is decoded as UTF-8, whatever charset the request declares.
                logSB.append(buffer.readString(StandardCharsets.UTF_8))
            } catch (e: IOException) {
                logSB.append("error request=" + e.message)
            }
        }
        // The measured time covers everything after this interceptor in the chain, including the
        // network round trip.
        val startNs: Long = System.nanoTime()
        val response: Response
        try {
            response = chain.proceed(request)
        } catch (e: Exception) {
            logSB.append("\t").append("<-- HTTP FAILED: $e")
            logger.log(logSB.toString())
            throw e
        }
        val tookMs: Long = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)
        logSB.append(" tookMs:$tookMs,")
        // Every branch below ends in one log line, as the failure path above does.
        if (!response.promisesBody()) {
            logSB.append("\t").append("<-- END HTTP promisesBody")
        } else if (isEncoded(response.headers)) {
            logSB.append("\t").append("<-- END HTTP (encoded body omitted)")
        } else {
            val contentType = response.headers["content-type"]
            // The match is exact, so a header such as application/json; charset=utf-8 lands in the
            // ignore branch.
            if ("application/json" == contentType) {
                logSB.append("response:")
                try {
                    val body: ResponseBody? = response.body
                    if (body == null) {
                        logSB.append("body isEmpty")
                    } else {
                        val source: BufferedSource? = body.source()
                        if (source == null) {
                            logSB.append("body isEmpty")
                        } else {
                            // The whole body is pulled into memory and a clone is read, leaving
                            // the source buffer intact for the caller.
                            source.request(Long.MAX_VALUE)
                            val buffer: Buffer = source.buffer.clone()
                            logSB.append(buffer.readString(StandardCharsets.UTF_8))
                        }
                    }
                } catch (e: IOException) {
                    logSB.append("error response=" + e.message)
                }
            } else {
                logSB.append("response:ignore , content-type=$contentType")
            }
        }
        logger.log(logSB.toString())
        return response
    }

    companion object
}
