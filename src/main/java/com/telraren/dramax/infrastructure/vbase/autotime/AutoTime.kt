/*
 * Asks an SNTP server for the time from an IO coroutine and remembers whether an answer came; the
 * offset it measures is only logged. requesting lets only one query run at a time. initSuccess is
 * volatile because the IO thread writes it, and it holds the result until init() clears it.
 */
package com.telraren.dramax.infrastructure.vbase.autotime

import android.util.Log
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.apache.commons.net.ntp.NTPUDPClient

/**
 * Checks the device clock against a network time server (SNTP). Until a check succeeds, the net
 * stack asks for one; without a reachable server the check fails and nothing else changes.
 */
object AutoTime {
    private const val TAG = "AutoTime"
    private const val DEFAULT_HOST = "ntp.aliyun.com"
    private const val TIMEOUT_MS = 3000

    private val requesting = AtomicBoolean(false)
    @Volatile
    private var initSuccess = false

    fun init() {
        initSuccess = false
    }

    fun isInitSuccess(): Boolean = initSuccess

    fun isRequesting(): Boolean = requesting.get()

    fun isTimeSynced(): Boolean = initSuccess

    /**
     * Asks ntpHost for the time, blocking; true when it answered.
     */
    fun checkTime(ntpHost: String): Boolean {
        // A call made while another query is running returns false at once, without asking the
        // server.
        if (!requesting.compareAndSet(false, true)) return false
        val client = NTPUDPClient()
        try {
            // Set before open(), because the timeout applies to the socket that open() creates.
            client.defaultTimeout = TIMEOUT_MS
            client.open()
            val info = client.getTime(InetAddress.getByName(ntpHost))
            info.computeDetails()
            Log.i(TAG, "device clock differs from $ntpHost by ${info.offset} ms")
            initSuccess = true
        } catch (e: Exception) {
            Log.w(TAG, "time check with $ntpHost failed: $e")
        } finally {
            client.close()
            requesting.set(false)
        }
        // initSuccess is never cleared here, so after one success a later failed check still
        // returns true.
        return initSuccess
    }

    fun syncNetworkTime() {
        // Each call makes a new scope, and the result of the check is dropped.
        CoroutineScope(Dispatchers.IO).launch { checkTime(DEFAULT_HOST) }
    }
}
