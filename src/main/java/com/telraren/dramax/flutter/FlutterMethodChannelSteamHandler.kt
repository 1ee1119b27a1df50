/*
 * Receives calls that Flutter sends on one named method channel and runs the native work each one
 * asks for: session tokens, app config lookups, event tracking, log writing and upload, system
 * sharing, proxied HTTP requests, loading and permission popups, theme and navigation.
 * Constructing the handler registers it on the channel, so no other setup step is needed. Each
 * call is logged, then offered to GooglePayClient, and only if that declines does a when on the
 * method name pick a branch. Branches that wait on config, network or token refresh run on IO
 * coroutines and switch to Main before they answer the result.
 */
package com.telraren.dramax.flutter

import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import com.telraren.dramax.AppConfigManager
import com.telraren.dramax.account.TokenRefreshWorker
import com.telraren.dramax.biz.main.api.HomeApi
import com.telraren.dramax.biz.pay.GooglePayClient
import com.telraren.dramax.biz.splash.CacheHomeManager
import com.telraren.dramax.infrastructure.passport.UserInfoManager
import com.telraren.dramax.infrastructure.passport.UserUidToken
import com.telraren.dramax.infrastructure.vbase.AppContext
import com.telraren.dramax.infrastructure.vbase.DeviceInfoManager
import com.telraren.dramax.infrastructure.vbase.toJson
import com.telraren.dramax.infrastructure.vnet.VNetClient
import com.telraren.dramax.infrastructure.vuploader.UpLoadResultListener
import com.telraren.dramax.infrastructure.vuploader.UpLogSdk
import com.telraren.dramax.log.AppLog
import com.telraren.dramax.log.FlutterLog
import com.telraren.dramax.pangle.PangleRewardAdManager
import com.telraren.dramax.service.Router
import com.telraren.dramax.track.TrackRecoveryWorker
import com.telraren.dramax.track.Tracker
import com.telraren.dramax.utils.AppTheme
import com.telraren.dramax.utils.EnvActivity
import com.telraren.dramax.utils.ThemeManager
import com.telraren.dramax.utils.VibrateHelper
import com.telraren.dramax.view.PermissionPopup
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

/**
 * One instance serves the whole channel. Calls arrive one at a time through onMethodCall, and each
 * branch decides for itself whether and when the Result is answered.
 */
class FlutterMethodChannelSteamHandler(messenger: BinaryMessenger) :
    MethodChannel.MethodCallHandler {
    /**
     * The channel name must match, character for character, the name the Dart side opens, or calls
     * never reach this handler.
     */
    private val channel =
        MethodChannel(
            messenger,
            "com.telraren.dramax/flutterNative",
        )

    init {
        // Property initializers and init blocks run in declaration order, so channel already
        // exists here. Moving this block above the channel property would touch an uninitialized
        // field.
        channel.setMethodCallHandler(this)
    }

    /**
     * Replies false when nothing can handle the share intent or no activity is in front. Otherwise
     * it sends no reply itself and passes the Result to ShareResultManager under request code
     * 1001, so the share's outcome is reported later.
     */
    fun launchShare(intent: Intent, result: MethodChannel.Result) {
        var sharedIntent = Intent.createChooser(intent, "Share via...")
        val activity = Router.instance.getCurrentActivity()
        // The check runs on the inner intent rather than on the chooser, so a share type with no
        // matching app is refused up front.
        if (intent.resolveActivity(AppContext.requireContext().packageManager) == null
            || activity == null) {
            result.success(false)
            return
        }
        try {
            // The request code 1001 here must equal the one given to setPendingResult just below,
            // or the pending Result cannot be matched to this share.
            activity.startActivityForResult(sharedIntent, 1001)
            // This only runs when startActivityForResult did not throw, so a failed launch never
            // leaves a pending Result stored; the catch answers false in that case.
            ShareResultManager.setPendingResult(1001, result)
        } catch (e: Exception) {
            AppLog.instance.error("SteamHandlerV2", "Failed to start share activity", e)
            result.success(false)
        }
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        AppLog.instance.info(
            "SteamHandlerV2",
            "onMethodCall method ${call.method} args ${call.arguments}"
        )
        // GooglePayClient returns true when it has handled the call. If a method name is known to
        // both, the payment handler wins and the when below never sees it.
        if (GooglePayClient.instance.onMethodCall(call, result)) {
            return
        }
        // A method name that matches no branch falls through without touching result.
        when(call.method) {
            "launchPopLogin" -> {
                AppContext.requireAppInfo().launchToLoginPage()
            }

            "logout" -> {
                AppLog.instance.debug("SteamHandlerV2", "logout invoke")
                // Tracking records and both tokens are cleared before the worker starts, so the
                // worker begins with no stored guest or user token.
                TrackRecoveryWorker.clearRecords()
                UserInfoManager.clearGuestToken()
                UserInfoManager.clearUserToken()
                TokenRefreshWorker.start()
            }

            "getAppVersionCode" -> {
                result.success(AppContext.requireAppInfo().versionCode())
            }

            "getMattingBeautyCost" -> {
                AppLog.instance.debug("SteamHandlerV2", "getMattingBeautyCost")
                // The scope is created per call and belongs to no lifecycle, so the coroutine runs
                // to completion even if the Flutter view goes away.
                CoroutineScope(Dispatchers.IO).launch {
                    val config = AppConfigManager.instance.requestAppConfig()
                    // Replies go out on the main thread, as the engine requires. No config answers
                    // an error, so the Flutter call does not wait forever.
                    withContext(Dispatchers.Main) {
                        config?.let {
                            result.success(it.mattingBeautyCost)
                        } ?: result.error("-1", "no app config", null)
                    }
                }
            }
            "getPinnedConversationId" -> {
                AppLog.instance.debug("SteamHandlerV2", "getPinnedConversationId")
                CoroutineScope(Dispatchers.IO).launch {
                    val config = AppConfigManager.instance.requestAppConfig()
                    withContext(Dispatchers.Main) {
                        // Unlike the cost lookup, a missing config or a missing topAccid answers
                        // an empty string rather than an error.
                        result.success(config?.push?.topAccid ?: "")
                    }
                }
            }
            "trackData" -> {
                // Nothing is tracked unless name is present; value and data are passed on even
                // when they are null.
                call.argument<String>("name")?.let {
                    Tracker.instance.logEvent(
                        it,
                        call.argument<String>("value"),
                        call.argument<String>("data")
                    )
                }
            }

            "getHideAccId" -> {
                AppLog.instance.debug("SteamHandlerV2", "getHideAccId")
                CoroutineScope(Dispatchers.IO).launch {
                    val config = AppConfigManager.instance.requestAppConfig()
                    withContext(Dispatchers.Main) {
                        config?.let {
                            // The hideAccid value is serialized with toJson, so Dart receives a
                            // JSON string to decode rather than a structured value.
                            result.success(it.push.hideAccid.toJson())
                        } ?: result.error("-1", "no app config", null)
                    }
                }
            }
            "isCurrentSystemDarkModel" -> {
                val isSystemDark = ThemeManager.instance.isSystemDark()
                AppLog.instance.debug("SteamHandlerV2", "isCurrentSystemDarkModel $isSystemDark")
                // Answers a Boolean from ThemeManager, queried again rather than reusing the
                // logged value.
                result.success(ThemeManager.instance.isSystemDark())
            }
            "getDeviceInfo" -> {
                val info = DeviceInfoManager.getDeviceInfo()
                // The map is sent as one JSON string, so its keys are the names the Dart side must
                // read. The name and platform entries are fixed values, not read from the device.
                val payload = HashMap<String, Any?>()
                payload["build"] = info.versionCode
                payload["bundle"] = AppContext.requireContext().packageName
                payload["model"] = info.deviceModel
                payload["name"] = "Android"
                payload["os_info"] = info.osVersion
                payload["platform"] = 40
                payload["scale"] = info.screenScale
                payload["uuid"] = info.deviceId
                payload["version"] = info.versionName
                result.success(payload.toJson())
            }
            "writeLog" -> {
                val args = call.arguments
                if (args is Map<*, *>) {
                    // All four keys must be present with these exact types. A missing key or a
                    // wrong type throws from the cast, and no log line is written.
                    val log = args["param"] as String
                    val tag = args["tag"] as String
                    var fileName = args["fileName"] as String
                    val level = args["level"] as Int
                    // A non-empty fileName sends the line to that named logger at debug level,
                    // whatever level was passed.
                    if (fileName.length > 0) {
                        FlutterLog.getInstance().getLogger(fileName)
                            .debug(tag, log) //TODO 待检查flutter的writeLog实现
                    } else {
                        // Flutter-side log levels
                        when (level) {
                            // Flutter levels map onto native ones: for example 3000 becomes info,
                            // while 5000 and 6000 both become error. Any other value, such as
                            // 1000, is logged at debug.
                            2000 -> FlutterLog.getInstance().debug(tag, log)
                            3000 -> FlutterLog.getInstance().info(tag, log)
                            4000 -> FlutterLog.getInstance().warn(tag, log)
                            5000 -> FlutterLog.getInstance().error(tag, log)
                            6000 -> FlutterLog.getInstance().error(tag, log)
                            else -> FlutterLog.getInstance().debug(tag, log)
                        }
                    }
                }
            }
            "goToWeb" -> {
                // Hands the url argument to Router for navigation; no reply is sent.
                Router.instance.navigate(call.argument<String>("url").toString())
            }
            "systemShare" -> {
                // Only the exact string "Image" takes the image path. A null or any other
                // shareType shares shareContent as plain text, and a missing shareContent becomes
                // empty text.
                val shareType = call.argument<String>("shareType")
                val shareContent = call.argument<String>("shareContent") ?: ""
                var intent: Intent
                if ("Image" == shareType) {
                    intent = Intent()
                    intent.setAction(Intent.ACTION_SEND)
                    var uri: Uri
                    
                    if (shareContent.startsWith("content://")) {
                        uri = shareContent.toUri()
                    } else {
                        val path = if (shareContent.startsWith("file://")) {
                            shareContent.toUri().path ?: shareContent.substring(7)
                        } else {
                            shareContent
                        }
                        
                        uri = try {
                            val file = File(path)
                            // The authority is the package name plus .provider and must match a
                            // FileProvider declared for the app. A file outside that provider's
                            // configured paths throws, and the catch falls back to a URI parsed
                            // from the raw string.
                            FileProvider.getUriForFile(
                                AppContext.requireApplication(),
                                "${AppContext.requireApplication().packageName}.provider",
                                file
                            )
                        } catch (e: Exception) {
                            AppLog.instance.error("SteamHandlerV2", "FileProvider error for $shareContent", e)
                            shareContent.toUri()
                        }
                    }
                    intent.putExtra(Intent.EXTRA_STREAM, uri)
                    intent.setType("image/*")
                    // The read grant lets the receiving app open the content URI for this share
                    // only.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } else {
                    intent = Intent()
                    intent.setAction(Intent.ACTION_SEND)
                    intent.putExtra(Intent.EXTRA_TEXT, shareContent)
                    intent.setType("text/plain")
                }
                // Both the image and text intents end here, and launchShare is what answers the
                // Result.
                launchShare(intent, result)
            }
            "getAdType" -> {
                // Asks the server through getUserIp and answers its data.type. A missing body,
                // data or type, or any exception during the request, answers 0, so Flutter always
                // gets a value.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val api = VNetClient.instance.createService(HomeApi::class.java)
                        val response = api.getUserIp()
                        AppLog.instance.info("SteamHandlerV2", "getUserIp data [${response.body()?.data?.type}]")
                        withContext(Dispatchers.Main) {
                            if (response.body()?.data?.type != null) {
                                result.success(response.body()?.data?.type)
                            } else {
                                result.success(0)
                            }
                        }
                    } catch (e: Exception) {
                        AppLog.instance.error("SteamHandlerV2", "getAppConfig exception $e", e)
                        withContext(Dispatchers.Main) { result.success(0) }
                    }
                }
            }
            "showFlutter" -> {
                // Exceptions thrown inside the coroutine below reach this handler and are only
                // logged.
                val handler = CoroutineExceptionHandler { _, exception ->
                    AppLog.instance.error("SteamHandlerV2", "showFlutter refresh token $exception")
                }
                CoroutineScope(Dispatchers.IO + handler).launch {
                    // The refresh runs first, and the expiry checks after it, so tokens that
                    // stayed expired despite the refresh are cleared before the sync info is
                    // built.
                    val refreshResult = TokenRefreshWorker.refreshTokenGuarded(false)
                    AppLog.instance.debug(
                        "SteamHandlerV2",
                        "availableProcessors : ${
                            Runtime.getRuntime().availableProcessors()
                        }"
                    )
                    AppLog.instance.debug("SteamHandlerV2", "refresh token result $refreshResult")
                    // The user token is cleared only for a logged-in user whose token is still
                    // expired. The device token is checked on its own, whatever the login state.
                    if (UserInfoManager.isUserLoggedIn() && UserInfoManager.isUserTokenExpired()) {
                        AppLog.instance.debug(
                            "SteamHandlerV2",
                            "user token is expired after refresh, clear user token"
                        )
                        UserInfoManager.clearUserToken()
                    }
                    if (UserInfoManager.isDeviceTokenExpired()) {
                        AppLog.instance.debug(
                            "SteamHandlerV2",
                            "device token is expired after refresh, clear device token"
                        )
                        UserInfoManager.clearGuestToken()
                    }
                    withContext(Dispatchers.Main) {
                        // The reply is the sync info as a JSON string, built after any clearing
                        // above.
                        result.success(UserInfoManager.getSyncInfo().toJson())
                    }
                }
            }
            "syncLoginInfo" -> {
                AppLog.instance.debug("SteamHandlerV2", "sync login info")
                // Arguments must be a map holding these four keys as strings. userId and expires
                // must be numeric strings, since toLong throws on anything else.
                val info = call.arguments as Map<*, *>
                val expires = info["expires"] as String
                val token = info["token"] as String
                val refreshToken = info["refreshToken"] as String
                val userId = info["userId"] as String

                // Instead of answering result, the stored token is updated and the new sync info,
                // tagged as an updateToken login, is pushed to Flutter through the event channel.
                val uidToken = UserUidToken(userId.toLong(), token, refreshToken, expires.toLong())
                UserInfoManager.updateUserUidToken(uidToken)
                val syncInfo = UserInfoManager.getSyncInfo()
                syncInfo.put("method", "updateToken")
                syncInfo.put("updateStatus", "login")
                FlutterEventChannelStreamHandler.instance.sendEvent(syncInfo.toJson())
            }
            "uploadLog" -> {
                // Both dates use the yyyy-MM-dd pattern, so the upload covers today's and
                // yesterday's logs. Today comes from SimpleDateFormat and yesterday from
                // LocalDate, both using the device's default time zone.
                val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                    .format(Date(System.currentTimeMillis()))
                val yesterdayDate = LocalDate.now().minusDays(1)
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
                UpLogSdk.instance.upload(
                    currentDate,
                    yesterdayDate,
                    object : UpLoadResultListener {
                        override fun success() {
                            AppLog.instance.debug("SteamHandlerV2", "upload log success")
                            // The Result is answered from the upload callback, so Flutter waits
                            // until the upload finishes or fails.
                            result.success(true)
                        }

                        override fun fail(code: Int, msg: String) {
                            AppLog.instance.debug(
                                "SteamHandlerV2",
                                "upload log fail code $code msg $msg"
                            )
                            // Any failure code answers false; the code and message only go to the
                            // log.
                            result.success(false)
                        }
                    })
            }
            "closeNativeStream" -> {
                // The stream is closed before the empty-string reply, so Flutter hears back only
                // after the close call has returned.
                FlutterHttpNativeDelegate.instance.closeStream()
                result.success("")
            }
            "NativeHttpRequest" -> {
                // Arguments are read inside the coroutine. Missing optional values such as
                // apiTimeout, queryParameters or cacheControl are passed on as null.
                CoroutineScope(Dispatchers.IO).launch {
                    val baseUrl = call.argument<String>("baseUrl")
                    val path = call.argument<String>("path")
                    val method = call.argument<String>("method")
                    val data = call.argument<String>("data")
                    val streamId = call.argument<String>("streamId")
                    val queryParameters = call.argument<MutableMap<String, Any>>("queryParameters")
                    val apiTimeout = call.argument<Int>("apiTimeout")
                    var cacheControl =
                        call.argument<MutableMap<String, Any?>>("cacheControl")?.let {
                            // Each cacheControl entry is cast to a nullable type, so an absent key
                            // becomes null while a value of the wrong type throws.
                            HttpDelegateCacheControl(
                                maxStale = it["maxStale"] as Int?,
                                maxAgeRequest = it["maxAgeRequest"] as Int?,
                                maxAgeResponse = it["maxAgeResponse"] as Int?,
                                enableCache = it["enableCache"] as Boolean?,
                                enableStore = it["enableStore"] as Boolean?,
                                noConnectTrigger = it["noConnectTrigger"] as Boolean?
                            )
                        }
                    // baseUrl, path and method are all required; if any is missing the call
                    // answers error -1 and no request is sent.
                    if (baseUrl != null && path != null && method != null) {
                        val response = FlutterHttpNativeDelegate.instance.sendRequest(
                            HttpDelegateRequestOptions(
                                apiTimeout = apiTimeout,
                                path = baseUrl + path,
                                method = method,
                                queryParameters = queryParameters,
                                data = data,
                                streamId = streamId,
                                cacheControl = cacheControl
                            )
                        )
                        // The response is turned into a map so the channel's codec can carry it
                        // back to Dart.
                        withContext(Dispatchers.Main) { result.success(response.toMap()) }
                    } else {
                        withContext(Dispatchers.Main) { result.error("-1", null, null) }
                    }
                }
            }
            "showPermissionAlert" -> {
                val status = call.argument<String>("status")
                val desc = call.argument<String>("desc")
                // Any popup already showing is closed first. Then status "0" shows it again with
                // desc as the message, and every other status, null included, dismisses it.
                PermissionPopup.getInstance().close()
                if (status == "0") {
                    PermissionPopup.getInstance().message = desc
                    PermissionPopup.getInstance().show()
                } else {
                    PermissionPopup.getInstance().dismiss()
                }
            }
            "showLoading" -> {
                val isShow = call.argument<String>("isShow")
                val touchClose = call.argument<Boolean>("cancelable")
                val tips = call.argument<List<String>>("tips")
                val tipShowInterval = call.argument<Int>("tipShowInterval")
                val bgMask = call.argument<Boolean>("bgMask")
                // Only the string "1" shows the indicator. cancelable counts only when it is
                // exactly true, a missing interval becomes 0 and a missing bgMask becomes true.
                if ("1" == isShow) {
                    Router.instance.updateIndicator(
                        true, touchClose == true, tips,
                        tipShowInterval ?: 0, result, bgMask ?: true
                    )
                } else {
                    // Hiding also passes the Result, so Router is the one that answers for both
                    // show and hide.
                    Router.instance.updateIndicator(false, false, null, 0, result, false)
                }
            }
            "nativeShake" -> {
                VibrateHelper.getInstance().vibrate()
            }
            "loadRewardAd" -> {
                // The arguments must be a single String, since the cast throws for a map or null.
                PangleRewardAdManager.instance.loadRewardAd((call.arguments as String))
            }
            "syncHomeCache" -> {
                // The cache is serialized and sent before destroy is called, so this call still
                // gets the cached data that destroy releases.
                val cacheHomeData = CacheHomeManager.instance.syncCoverToFlutter()
                result.success(cacheHomeData.toJson())
                CacheHomeManager.instance.destroy()
            }
            "backToTop" -> {
                // Subscribers on the default EventBus receive a BackToTop event carrying true;
                // Flutter gets no reply.
                EventBus.getDefault().post(FlutterEventChannelStreamHandler.BackToTop(true))
            }
            "currentThemeStyle" -> {
                val themeStyle = call.argument<String>("themeStyle")
                AppLog.instance.debug("SteamHandlerV2", "currentThemeStyle $themeStyle")

                // "1" picks light and "2" picks dark. "0", null or any other value follows the
                // system.
                val theme = when (themeStyle) {
                    "0" -> AppTheme.FollowBySystem
                    "1" -> AppTheme.Light
                    "2" -> AppTheme.Dark
                    else -> AppTheme.FollowBySystem
                }
                ThemeManager.instance.applyTheme(theme, true)
            }
            "toDeveloperPage" -> {
                // This requires an activity in front, since the !! throws when getCurrentActivity
                // returns null.
                val intent = Intent(Router.instance.getCurrentActivity()!!, EnvActivity::class.java)
                Router.instance.getCurrentActivity()!!.startActivity(intent)
            }
        }
    }
}
