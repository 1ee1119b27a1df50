/*
 * Builds one OkHttpClient and one Retrofit instance when RetrofitHelper is constructed. The init
 * block sets timeouts, a disk cache and HTTP/1.1, attaches interceptors, builds the client, and
 * hands it to genRetrofit, which picks body converters from VNetConfig.protocol. The nested
 * NetworkTrafficLogInterceptor passes each call down the chain and then reads copies of the
 * request and response bodies, so the caller still gets an unread response. It pretty-prints JSON
 * bodies, collects a boxed block of lines, and writes them to Logcat from a single background
 * thread so intercept does not wait for logging.
 */
package com.telraren.dramax.infrastructure.vnet.core

import com.telraren.dramax.infrastructure.vbase.AppContext
import com.telraren.dramax.infrastructure.vnet.VNetConfig
import com.telraren.dramax.infrastructure.vnet.core.interceptor.AutoTimeInterceptor
import com.telraren.dramax.infrastructure.vnet.core.interceptor.CommonHeaderInterceptor
import com.telraren.dramax.infrastructure.vnet.core.interceptor.ErrorRetryInterceptor
import com.telraren.dramax.infrastructure.vnet.core.interceptor.MaxAgeInterceptor
import com.telraren.dramax.infrastructure.vnet.core.interceptor.TokenRetryInterceptor
import com.telraren.dramax.infrastructure.vnet.log.VNetLog
import android.util.Log
import java.io.File
import java.io.IOException
import java.nio.charset.Charset
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.io.readLines
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import okhttp3.Cache
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okio.Buffer
import okio.BufferedSource
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.protobuf.ProtoConverterFactory

/**
 * Retrofit全局配置
 */
class RetrofitHelper {

    companion object {
        /**
         * Time in seconds, used for the connect, read and write timeouts alike.
         */
        private val defaultTimeout = 8L
    }

    /**
     * Assigned once in init, after client, because genRetrofit needs the built client.
     */
    val retrofit: Retrofit

    val client: OkHttpClient

    init {
        val builder = OkHttpClient.Builder().apply {
            connectTimeout(defaultTimeout, TimeUnit.SECONDS)
            readTimeout(defaultTimeout, TimeUnit.SECONDS)
            writeTimeout(defaultTimeout, TimeUnit.SECONDS)
            // Lets OkHttp silently retry a request after a connection-level failure. This is
            // separate from ErrorRetryInterceptor's retries.
            retryOnConnectionFailure(true)

            // 添加缓存
            cache(Cache(File(AppContext.requireInstance().cacheDir, "http_cache"), 50 * 1024 * 1024.toLong()))

            // 强制使用http1.1链接
            protocols(listOf(Protocol.HTTP_1_1))
        }

        // Interceptors must be added before build(), since the built client keeps its own copy of
        // the builder's settings. Application interceptors run in the order added, with
        // AutoTimeInterceptor outermost. MaxAgeInterceptor is a network interceptor, so it sees
        // only calls that reach the network, not cache hits.
        setInterceptor(builder)

        client = builder.build()

        retrofit = genRetrofit(client)
    }

    /**
     * 手动配置Retrofit
     *
     * @param client okhttp配置
     * @return Retrofit实例
     */
    private fun genRetrofit(client: okhttp3.OkHttpClient): Retrofit {
        // 使用Retrofit
        return when (VNetConfig.protocol) {
            // Retrofit tries converter factories in registration order. Protobuf message types are
            // claimed by the protobuf factory, and every other type falls through to Gson.
            VNetConfig.Protocol.All ->
                Retrofit.Builder()
                    .baseUrl(VNetConfig.baseUrl)
                    .client(client)
                    .addConverterFactory(ProtoConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
            // In Json and ProtoBuf modes only one converter exists, so a type the converter cannot
            // handle fails when the service method is created.
            VNetConfig.Protocol.Json ->
                Retrofit.Builder()
                    .baseUrl(VNetConfig.baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
            VNetConfig.Protocol.ProtoBuf ->
                Retrofit.Builder()
                    .baseUrl(VNetConfig.baseUrl)
                    .client(client)
                    .addConverterFactory(ProtoConverterFactory.create())
                    .build()
        }
    }

    /**
     * 设置拦截器
     *
     * @param builder okhttp配置
     *
     */
    private fun setInterceptor(builder: OkHttpClient.Builder) {
        // 添加系统时间拦截器
        builder.addInterceptor(AutoTimeInterceptor())

        // 添加鉴权失败自动重试拦截器
        builder.addInterceptor(TokenRetryInterceptor())

        // 添加公共参数拦截器
        builder.addInterceptor(CommonHeaderInterceptor())

        // 添加错误重试拦截器
        builder.addInterceptor(ErrorRetryInterceptor())

        // 添加 MaxAge 网络拦截器
        builder.addNetworkInterceptor(MaxAgeInterceptor())
    }

    /**
     * 自定义网络日志拦截器，无大小限制
     */
    class NetworkTrafficLogInterceptor : Interceptor {

        /**
         * UTF-8, used to decode request bodies and as the fallback charset for response bodies.
         */
        private val defaultCharset: Charset by lazy {
            charset("utf-8")
        }
        /**
         * 日志输出调度器
         */
        private val dispatcher: ExecutorCoroutineDispatcher by lazy {
            // One thread runs every logging coroutine. Each coroutine prints all its lines without
            // suspending, so the blocks of different exchanges never interleave in Logcat.
            Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        }

        companion object {

            /**
             * 若为 JSON 对象则进行 JSON 美化
             */
            fun prettyPrintJson(raw: String?): String? {
                // Null bodies pass straight through, and the callers then print " null".
                if (raw == null) return null

                try {
                    // JSONObject accepts only objects. A JSON array such as "[1,2]" or plain text
                    // throws and is returned unchanged below.
                    val jsonObject = JSONObject(raw)
                    // Re-serialises the object with a 4-space indent per nesting level.
                    return jsonObject.toString(4) // 带缩进
                } catch (_: JSONException) {
                    // 非 JSON，直接返回原始字符串
                }

                // 返回原始字符串
                return raw
            }

            /**
             * 获取头部行
             *
             * @param headers 头部
             * @return 头部行
             */
            fun headerLines(headers: Headers): List<String> {
                // names() holds each header name once and headers[it] gives the last value for
                // that name. So a repeated header such as two Set-Cookie lines prints as one line
                // with the second value.
                return headers.names().map { "$it : ${headers[it]}" }
            }

        }

        /**
         * 尝试获取 Response 的真实字符集。
         *
         * @param default 无法识别时使用的字符集
         * @return Charset（无法识别时返回 default）
         */
        private fun Response.responseCharset(default: Charset): Charset {
            // 1. 优先尝试 Accept-Encoding 指示的字符集
            val contentEncoding = header("Accept-Encoding")
            // Reads the response's Accept-Encoding value as a charset name. It is used only when
            // the JVM supports a charset by that name, and then it takes priority over the content
            // type.
            if (contentEncoding != null && Charset.isSupported(contentEncoding)) {
                return Charset.forName(contentEncoding)
            }

            // 2. 尝试 response body mediaType 中的 charset
            return body?.contentType()?.charset() ?: default
        }

        /**
         * 从 BufferedSource 读取全部内容为字符串，不消费原数据
         *
         * @param source 响应体的 BufferedSource
         * @return 响应体字符串
         */
        private fun readBodyString(source: BufferedSource, charset: Charset? = null): String? {
            // 读取全部 body 数据
            var requestFinished = false
            // request returns false once the source is exhausted before the requested byte count
            // is buffered.
            while (!requestFinished) {
                // 每次请求最多 1MB，直到数据读完
                requestFinished = !source.request(1024 * 1024L)
            }
            // With no charset given, the platform default charset is used.
            val cs = charset ?: Charset.defaultCharset()
            // 读取 buffer 的内容
            val buffer = source.buffer.clone()
            // Reading from a clone leaves source.buffer untouched, so whoever receives the
            // response can still read the full body.
            return buffer.readString(cs)
        }


        /**
         * OkHttp 拦截器方法，用于记录请求和响应的完整内容（包括 header 和 body）。
         *
         * @param chain OkHttp 的拦截链对象
         * @return 原始响应对象，不修改内容
         * @throws IOException 如果请求失败则抛出异常
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()              // 获取当前请求对象

            // 执行网络请求
            val response = try {
                // Any interceptors added after this one, and the network call itself, run inside
                // proceed.
                chain.proceed(request)
            } catch (e: IOException) {
                VNetLog.default.e("VNetLog", "<-- HTTP FAILED: ${e.message} Url ${request.url}", e)
                // The failure is logged and then rethrown, so callers see the same IOException.
                throw e
            }

            // Errors raised while building the log are caught, so a logging problem never replaces
            // the real response.
            try {
                // 请求体使用默认字符集，响应体使用解析出的字符集
                logExchange(request, response)
                // 返回原始响应
                return response
            } catch (e: Exception) {
                VNetLog.default.e("VNetLog", "print log error ${e.message}", e)
                // 打印日志出错时仍返回原始响应
                return response
            }
        }

        /**
         * 总的请求 + 响应打印
         */
        private fun logExchange(request: Request, response: Response) {
            val responseBody = response.body
            val requestBodyRaw = request.body?.let { body ->
                val buffer = Buffer()
                // The request body is written into a scratch buffer and decoded as UTF-8 whatever
                // its content type.
                body.writeTo(buffer)
                buffer.readString(defaultCharset) // 写入后读回文本
            }
            val requestBody = prettyPrintJson(requestBodyRaw)
            val charset = response.responseCharset(defaultCharset)
            val responseStr = responseBody?.source()?.let { source ->
                readBodyString(charset = charset, source = source)
            }

            // The body is read even for failed responses, but below it is printed only when the
            // response is successful.
            val responseBodyStr = prettyPrintJson(responseStr)

            // All lines are gathered first, so the background thread prints the whole exchange in
            // one pass.
            val logLines = mutableListOf<String>()

            logLines += "╔══════════════════════════════════════════════════════════════════════"
            logLines += "║Request(${request.url})"
            logLines += "║"
            logLines += "║══════════════════════════════>Request Header<══════════════════════════════"
            headerLines(request.headers).forEach { logLines += "║$it" }
            logLines += "║"
            logLines += "║══════════════════════════════>Request Body<══════════════════════════════"
            // A null body prints " null". An empty body gives an empty list, so forEach returns
            // Unit, nothing is printed and the run branch is skipped.
            requestBody?.reader()?.readLines()?.forEach { logLines += "║$it" } ?: run {
                logLines += "║ null"
            }
            logLines += "║"
            logLines += "║══════════════════════════════>Response header<══════════════════════════════"
            headerLines(response.headers).forEach { logLines += "║$it" }
            logLines += "║"
            logLines += "║══════════════════════════════>Response Body<══════════════════════════════"
            // isSuccessful covers codes 200 to 299. Any other code prints only the status code and
            // reason phrase, for example "HTTP 404" followed by "Not Found".
            if (response.isSuccessful) {
                responseBodyStr?.reader()?.readLines()?.forEach { logLines += "║$it" } ?: run {
                    logLines += "║ null"
                }
            } else {
                logLines += "║   HTTP ${response.code}"
                // An empty reason phrase adds no line.
                response.message.takeIf { it.isNotEmpty() }?.let { logLines += "║$it" }
            }
            logLines += "╚══════════════════════════════════════════════════════════════════════"

            // Logging failures are swallowed; the stack trace is printed only when
            // VNetConfig.isDebug is set.
            val handler = CoroutineExceptionHandler { _, exception ->
                if (VNetConfig.isDebug) {
                    exception.printStackTrace()
                }
            }
            // Launching on GlobalScope lets intercept return the response at once, while Log.d
            // calls happen later on the dispatcher thread.
            GlobalScope.launch(context = dispatcher + handler) {
                logLines.forEach { message ->
                    Log.d("RETROFIT_TRAFFIC", message)
                }
            }
        }

    }

}
