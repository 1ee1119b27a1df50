/*
 * Runs HTTP requests described by Flutter through the app's shared OkHttp client and reduces each
 * result to a code, a body and a stream id. sendRequest builds the URL, an optional body and cache
 * directives, then executes the call synchronously, blocking its thread. Server-sent-event
 * responses are handed to transformStreamToFlutter, which reads chunks on an IO coroutine and
 * forwards them as "sseStream" events through FlutterEventChannelStreamHandler. streamClosed is
 * one flag shared by every stream: closeStream stops whichever reader checks it next, and both a
 * new request and the end of any reader clear it.
 */
package com.telraren.dramax.flutter

import android.util.ArrayMap
import com.telraren.dramax.infrastructure.vbase.AppContext
import com.telraren.dramax.infrastructure.vbase.toJson
import com.telraren.dramax.infrastructure.vnet.VNetClient
import com.telraren.dramax.log.AppLog
import java.io.InputStream
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

object FlutterHttpNativeDelegate {
    val instance get() = this


    /**
     * Volatile because it is written on the caller's thread and read by the IO reader coroutine.
     */
    @Volatile
    private var streamClosed = false

    /**
     * 主动关闭流
     */
    fun closeStream() {
        AppLog.instance.debug("HttpNativeDelegate", "close stream")
        // A reader notices this only at its next loop check, after its current read returns.
        streamClosed = true
    }

    fun sendRequest(requestOptions: HttpDelegateRequestOptions): HttpDelegateResponseOption {
        AppLog.instance.debug("HttpNativeDelegate", "requestOptions $requestOptions")
        // Any close requested before this request is discarded here.
        streamClosed = false

        // toHttpUrlOrNull gives null for text that is not an http or https URL.
        val urlBuilder = requestOptions.path.toHttpUrlOrNull()?.newBuilder()
        if (urlBuilder != null) {
            requestOptions.queryParameters?.forEach { urlBuilder.addQueryParameter(it.key, it.value.toString()) }
        } else {
            // Release builds report 1002; other builds throw, and because this is outside the try
            // below, the exception reaches the caller.
            if (AppContext.requireAppInfo().isRelease()) {
                return HttpDelegateResponseOption(1002, "", "")
            } else {
                error("native delegate create http builder failed")
            }
        }

        val requestBuilder = Request.Builder()
            .let {
                // OkHttp rejects a body on GET and requires one for POST, PUT and PATCH; missing
                // data becomes an empty body.
                val requestBody = when (requestOptions.method) {
                    "POST", "PUT", "PATCH" -> (requestOptions.data ?: "").toRequestBody("application/json".toMediaTypeOrNull())
                    else -> null
                }
                // When no cache options are given, FORCE_NETWORK skips the cache entirely.
                it.url(urlBuilder.build()).let { builder -> requestOptions.cacheControl?.let { cache ->
                    builder.cacheControl(
                        CacheControl.Builder().also { control ->
                            cache.maxAgeRequest?.run { control.maxAge(this, TimeUnit.SECONDS) }
                            // This is a custom request header, not a cache directive; the value is
                            // truncated to an Int first.
                            cache.maxAgeResponse?.run { builder.addHeader("maxAgeResponse", this.toInt().toString()) }
                            cache.maxStale?.run { control.maxStale(this, TimeUnit.SECONDS) }
                            // The comparison is against false, so null leaves caching enabled.
                            if (cache.enableCache == false) {
                                control.noCache()
                            }
                            if (cache.enableStore == false) {
                                control.noStore()
                            }
                        }.build()
                    )
                } ?: builder.cacheControl(CacheControl.FORCE_NETWORK) }
                    .method(requestOptions.method, requestBody)
            }

        val responseOptions: HttpDelegateResponseOption = try {
            // A non-zero timeout that differs from the shared read timeout gets a derived client
            // with read, write and connect all set to it. For example, 5000 against a shared 10000
            // gives a 5-second client, while null, 0 or 10000 use the shared client.
            val response: Response = if (requestOptions.apiTimeout != null && requestOptions.apiTimeout != 0 && requestOptions.apiTimeout != VNetClient.getRetrofitHelper().client.readTimeoutMillis) {
                AppLog.instance.debug("HttpNativeDelegate", "create new okhttp client to adapt api timeout ${requestOptions.apiTimeout}")
                val duration = Duration.ofMillis(requestOptions.apiTimeout.toLong())
                VNetClient.getRetrofitHelper().client.newBuilder()
                    .readTimeout(duration)
                    .writeTimeout(duration)
                    .connectTimeout(duration)
                    .build().newCall(requestBuilder.build()).execute()
            } else {
                VNetClient.getRetrofitHelper().client.newCall(requestBuilder.build()).execute()
            }
            // Streaming needs the media type text/event-stream (any parameters aside) and a
            // streamId; the caller gets "{}" now and the data arrives as events.
            if (response.body?.contentType()?.let { "${it.type}/${it.subtype}" } == "text/event-stream" && response.body?.byteStream() != null && !requestOptions.streamId.isNullOrEmpty()) {
                transformStreamToFlutter(requestOptions.streamId, response)
                // The response is not closed here; the reader coroutine owns it from now on.
                HttpDelegateResponseOption(response.code, "{}", requestOptions.streamId)
            } else {
                var code = response.code
                // 响应带 110 警告时转换错误码
                if (response.headers["Warning"]?.contains("110 HttpURLConnection") == true) {
                    if (requestOptions.cacheControl?.noConnectTrigger == true) {
                        code = 1003
                    } else {
                        code = 1002
                    }
                }
                HttpDelegateResponseOption(code, response.body?.string() ?: "", "")
            }
        } catch (e: Exception) {
            // Any exception during execution, such as a timeout or a connection failure, becomes
            // 1001 with an empty body.
            HttpDelegateResponseOption(1001, "", "")
        }
        AppLog.instance.debug("HttpNativeDelegate", "responseOptions $responseOptions")
        return responseOptions
    }

    private fun transformStreamToFlutter(streamId: String, response: Response) {
        if (response.body?.byteStream() == null) {
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            // One map is reused for every event, and its data entry is overwritten on each chunk.
            val eventMessage = ArrayMap<String, Any?>()
            eventMessage["method"] = "sseStream"
            eventMessage["streamId"] = streamId
            var inputStream: InputStream? = null
            try {
                inputStream = response.body!!.source().inputStream()
                // The buffer is sized by available(), which may be 0; a zero-length read returns 0
                // rather than -1, so the loop goes on.
                var byteArray = ByteArray(inputStream.available())
                var i = inputStream.read(byteArray)
                // The loop ends at end of stream (-1) or when closeStream sets the flag.
                while (i != -1 && !streamClosed) {
                    // Empty buffers are not sent.
                    if (byteArray.toList().isNotEmpty()) {
                        AppLog.instance.debug("HttpNativeDelegate", "read stream data ${byteArray.toList()}")
                        eventMessage["data"] = byteArray.toList()
                        withContext(Dispatchers.Main) {
                            FlutterEventChannelStreamHandler.sendEvent(eventMessage.toJson())
                        }
                    }
                    byteArray = ByteArray(inputStream.available())
                    i = inputStream.read(byteArray)
                }
                eventMessage["state"] = "StreamEnd"
            } catch (e: Exception) {
                eventMessage["state"] = "StreamError"
                AppLog.instance.error("HttpNativeDelegate", "input stream exception", e)
            } finally {
                AppLog.instance.debug("HttpNativeDelegate", "read stream end")
                // The final event always carries empty data and a state of either StreamEnd or
                // StreamError.
                eventMessage["data"] = arrayOf<Byte>()
                inputStream?.close()
                // This clears the shared flag, which also clears a close that was meant for
                // another stream.
                streamClosed = false
                // Exactly one closing event is sent per stream, including after an error.
                withContext(Dispatchers.Main) {
                    FlutterEventChannelStreamHandler.sendEvent(eventMessage.toJson())
                }
            }
        }
    }
}
