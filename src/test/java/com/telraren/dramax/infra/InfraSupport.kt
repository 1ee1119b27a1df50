/*
 * Shared helpers for the infra tests. offMain runs suspend code on a pool thread and polls for its
 * end through Dart.waitFor. settle waits until the shared client has no running calls and the
 * token refresh mutexes are free, then drains what reached the mock server. connectNetwork marks
 * the default network as online. json and proto build mock responses with the matching content
 * type, and nowSeconds gives the wall-clock seconds that expiries are compared against.
 */
package com.telraren.dramax.infra

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.google.protobuf.MessageLite
import com.telraren.dramax.account.TokenRefreshWorker
import com.telraren.dramax.infrastructure.vnet.VNetClient
import com.telraren.dramax.support.ApiServer
import com.telraren.dramax.support.Dart
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Runs [block] on another thread while the main looper keeps running, and returns its result. */
fun <T> offMain(seconds: Long = 20, block: suspend () -> T): T {
    // supplyAsync runs on the common pool, and runBlocking lets block suspend there.
    val result = CompletableFuture.supplyAsync { runBlocking { block() } }
    // Polled rather than joined, so the main looper keeps running while block works.
    Dart.waitFor(seconds) { result.isDone }
    // get() rethrows a failure of block wrapped in an ExecutionException.
    return result.get()
}

/**
 * Waits until the requests the app sends at start (token refresh, app config) are over, and drops
 * those that reached [api], so they do not mix with a test's own.
 */
fun settle(api: ApiServer?) {
    // Waits until the shared client's dispatcher has no calls running.
    Dart.waitFor { VNetClient.getRetrofitHelper().client.dispatcher.runningCallsCount() == 0 }
    offMain {
        // Taking and releasing each mutex waits for any refresh that holds it to finish.
        TokenRefreshWorker.userMutex.withLock { }
        TokenRefreshWorker.guestMutex.withLock { }
    }
    // Drains exactly the requests queued at this point; a null api skips the drain.
    repeat(api?.pending()?.size ?: 0) { api!!.takeRequest() }
}

/** Gives Robolectric's default network the internet capability (NetworkUtils.isConnected()). */
fun connectNetwork() {
    val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // The capabilities are set on the active network, so checks made against that network see it
    // as online.
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
}

fun json(body: String): MockResponse = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

fun proto(message: MessageLite): MockResponse =
    MockResponse().setHeader("Content-Type", "application/x-protobuf").setBody(Buffer().write(message.toByteArray()))

/**
 * Wall-clock seconds, the unit the tests compare stored token and config expiries in.
 */
fun nowSeconds() = System.currentTimeMillis() / 1000
