/*
 * Records analytics events as timestamped text lines and posts them to a tracking endpoint on a
 * background IO coroutine. logEvent builds the line from the zoned send time, the event name and
 * the optional value and params, then hands it to uploadEvent. When the upload reports failure,
 * logEvent appends the line to a per-day file in the app's track folder. uploadEvent reports false
 * without sending a request when there is no network connection.
 */
package com.telraren.dramax.track

import com.telraren.dramax.infrastructure.vbase.AppContext
import com.telraren.dramax.infrastructure.vbase.NetworkUtils
import com.telraren.dramax.infrastructure.vnet.VNetClient
import com.telraren.dramax.log.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.time.Instant

object Tracker {
  val instance get() = this


  fun track(event: String) {
    logEvent(event, null, null)
  }

  /**
   * The lock covers only building the line; the upload and any file write run later on a new
   * coroutine, so the lock does not order them across calls.
   */
  @Synchronized
  fun logEvent(event: String, value: String?, params: String?) {
    AppLog.instance.debug(TAG, "send raw event $event value $value params $params")
    val sendTime = Instant.now()

    // Example: event "play", value "3" and params null give "<time> play 3 ", keeping the trailing
    // space.
    val strb = StringBuilder()
    strb.append(
        sendTime.atZone(TrackUtils.zoneId).format(TrackUtils.isoFormatter)
    ).append(" ")
      .append(event)
      .append(" ")
    if (value != null) {
      strb.append(value).append(" ")
    }

    if (params != null) {
      strb.append(params)
    }

    val header = strb.toString()
    AppLog.instance.debug(TAG, "send packed event $header")

    CoroutineScope(Dispatchers.IO).launch {

      uploadEvent(header) { isSuccess ->
        // events that could not be uploaded are appended to the track file of their day
        if (!isSuccess) {
          try {
            val trackFolder = AppContext.requireAppInfo().getTrackFile()
            // The day file is named from sendTime rather than the moment of failure, so an event
            // sent just before midnight lands in that day's file.
            val trackFile = File(trackFolder, TrackUtils.fileNameFor(sendTime))
            AppLog.instance.debug(TAG, "store failed event to file path ${trackFile.path}")
            val targetStream = TrackUtils.openForAppend(trackFile)
            targetStream.use {
              TrackUtils.writeEvent(it, header)
            }
          } catch (e: Exception) {
            AppLog.instance.warn(TAG, "Store failed event to daily log: ${e.message}")
          }
        }
      }
    }
  }

  /**
   * Reports false when offline or on any exception, else the response's isSuccessful; a null
   * onResult leaves the outcome only in the log.
   */
  suspend fun uploadEvent(body: String, onResult: ((Boolean) -> Unit)?) {
    if (!NetworkUtils.isConnected()) {
      onResult?.invoke(false)
      return
    }

    try {
      // Kotlin's toByteArray encodes the body as UTF-8.
      val res = VNetClient.createService(TrackApi::class.java).trackEvent(body.toByteArray().toRequestBody())
      AppLog.instance.debug(TAG, "track result : $res")
      onResult?.invoke(res.isSuccessful)
    } catch(e: Exception) {
      AppLog.instance.error(TAG, "track event exception : $e", e)
      onResult?.invoke(false)
    }
  }

  private const val TAG = "Tracker"
}
