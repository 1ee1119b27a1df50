/*
 * Sets up the app process when it starts. onCreate installs the shared AppContext and core
 * libraries, turns off the passport and log-upload configs, then runs the companion's setup chain
 * and applies the theme. The companion setup starts the network client, whose token-refresh
 * callback blocks on TokenRefreshWorker. It also registers device info, builds and caches a
 * Flutter engine with its channels and APIs, and starts workers, crash reporting and an app-config
 * request on background dispatchers. A process-wide lifecycle observer sends foreground and
 * background changes both to Tracker and to Flutter as an appLifecycle event.
 */
package com.telraren.dramax

import android.os.StrictMode
import android.util.ArrayMap
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.webkit.WebViewFeature
import com.telraren.dramax.account.ConfigRefreshWorker
import com.telraren.dramax.account.TokenRefreshWorker
import com.telraren.dramax.biz.pay.GooglePayClient
import com.telraren.dramax.common.NetConnectNotifier
import com.telraren.dramax.flutter.FlutterEventChannelStreamHandler
import com.telraren.dramax.flutter.FlutterMethodChannelSteamHandler
import com.telraren.dramax.flutter.pigeon.AppConfigApi
import com.telraren.dramax.flutter.pigeon.PAppConfigApi
import com.telraren.dramax.flutter.pigeon.PUserInfoApi
import com.telraren.dramax.flutter.pigeon.UserInfoApi
import com.telraren.dramax.infrastructure.passport.PassportConfig
import com.telraren.dramax.infrastructure.passport.UserInfoManager
import com.telraren.dramax.infrastructure.vbase.AppContext
import com.telraren.dramax.infrastructure.vbase.DeviceInfoManager
import com.telraren.dramax.infrastructure.vbase.autotime.AutoTime
import com.telraren.dramax.infrastructure.vlog.VLogSdk
import com.telraren.dramax.infrastructure.vnet.TokenUpdateInsight
import com.telraren.dramax.infrastructure.vnet.VNetClient
import com.telraren.dramax.infrastructure.vnet.VNetConfig
import com.telraren.dramax.infrastructure.vnet.VNetUrlConfig
import com.telraren.dramax.infrastructure.vuploader.UpLogConfig
import com.telraren.dramax.infrastructure.vuploader.UpLogSdk
import com.telraren.dramax.log.AppLog
import com.telraren.dramax.log.UploadLogWorker
import com.telraren.dramax.model.VMTP
import com.telraren.dramax.pangle.PangleRewardAdManager
import com.telraren.dramax.service.Router
import com.telraren.dramax.track.Tracker
import com.telraren.dramax.utils.CrashUtils
import com.telraren.dramax.utils.ThemeManager
import com.llfbandit.record.RecordPlugin
import com.tencent.chat.flutter.push.tencent_cloud_chat_push.application.TencentCloudChatPushApplication
import com.tencent.mmkv.MMKV
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import org.json.JSONObject

/**
 * Application subclass of TencentCloudChatPushApplication; onCreate runs
 * setupComponentAfterAgreePrivacy without checking privacy agreement, while onTerminate does check
 * isAgreeUserPrivacy before destroying the Router.
 */
class VmApplication : TencentCloudChatPushApplication() {

    /**
     * initSdks must run first: AppContext.install sets up the AppContext.appInfo and
     * AppContext.application that the later steps read.
     */
    override fun onCreate() {
        // The push base class initializes before any of the app's own setup below runs.
        super.onCreate()
        initSdks()
        initPassport()
        initUpLog()
        // Called straight from onCreate, so the network client, Flutter engine, workers and
        // lifecycle observer are set up on every launch of this process.
        setupComponentAfterAgreePrivacy()
        // Applied last, after every SDK and component above has been set up.
        ThemeManager.applyTheme()
    }

    override fun onTerminate() {
        super.onTerminate()

        // On production Android devices the platform does not call onTerminate, so this teardown
        // is mainly reached on emulated processes.
        if (AppContext.appInfo.isAgreeUserPrivacy()) {
            Router.getInstance().destroy(this)
        }
    }

    fun initUpLog() {
        // Passes a config built with setEnabled(false) rather than skipping setConfig.
        UpLogSdk.setConfig(
            UpLogConfig.Builder()
                .setEnabled(false)
                .build()
        )
    }

    fun initSdks() {
        AppContext.install(this, AppContextInfo())
        // The log thread starts before the later steps, some of which log through AppLog.
        VLogSdk.startThread()
        AutoTime.init()
        // MMKV is initialized with the application context before Router and every companion setup
        // step run.
        MMKV.initialize(this)
        Router.getInstance().init(this)
        enableStrictMode()
        enableWebViewProxyOverride()
    }

    fun enableStrictMode() {
        // Only debug builds, as reported by appInfo, get the policy; penaltyLog only logs
        // violations and does not crash.
        if (AppContext.appInfo.isDebug()) {
            // Thread policies apply to the calling thread, which is the main thread when reached
            // from onCreate.
            StrictMode.setThreadPolicy(
                StrictMode.ThreadPolicy.Builder()
                    .detectDiskWrites()
                    .detectNetwork()
                    .penaltyLog()
                    .build()
            )
        }
    }

    fun initPassport() {
        // Like initUpLog, hands over a config built with setEnabled(false).
        UserInfoManager.init(
            PassportConfig.Builder()
                .setEnabled(false)
                .build()
        )
    }

    fun enableWebViewProxyOverride() {
        WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)
    }

    companion object {

        /**
         * Public in the companion, but reads AppContext, so it needs initSdks to have run; order
         * inside it puts setupNet before device info, Flutter and the workers.
         */
        fun setupComponentAfterAgreePrivacy() {
            val timeStart = System.currentTimeMillis()

            setupNet()
            setupDeviceInfo()
            setupFlutterEngine()

            // Registered only after VNetClient.init, so connectivity callbacks arrive after the
            // client exists.
            NetConnectNotifier.registerNetworkCallback()

            TokenRefreshWorker.start()
            ConfigRefreshWorker.schedule()
            UploadLogWorker.enqueueWork()

            setupCrashReport()

            setupAppConfig()

            // ProcessLifecycleOwner reports the whole app: onStart when the first activity starts,
            // onStop shortly after the last one stops, not once per activity.
            ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onCreate(owner: LifecycleOwner) {
                    super.onCreate(owner)
                }

                override fun onDestroy(owner: LifecycleOwner) {
                    super.onDestroy(owner)
                }

                override fun onPause(owner: LifecycleOwner) {
                    super.onPause(owner)
                }

                override fun onResume(owner: LifecycleOwner) {
                    super.onResume(owner)
                }

                override fun onStart(owner: LifecycleOwner) {
                    super.onStart(owner)
                    AppLog.instance.info("VmApplication", "app to foreground")
                    Tracker.track("app/enter")
                    // Sends true for foreground and false for background through the Flutter event
                    // channel.
                    sendAppLifecycleEvent(true)
                }

                override fun onStop(owner: LifecycleOwner) {
                    super.onStop(owner)
                    AppLog.instance.info("VmApplication", "app to background")
                    Tracker.track("app/leave")
                    sendAppLifecycleEvent(false)
                }
            })
            // timeEnd is taken before GooglePayClient and PangleRewardAdManager init, so the
            // logged time covers setupNet through observer registration only.
            val timeEnd = System.currentTimeMillis()
            val timeConsume = timeEnd - timeStart
            GooglePayClient.init(AppContext.requireInstance())
            PangleRewardAdManager.init()
            AppLog.instance.info("VmApplication", "init satisfy components success consumeTime : $timeConsume")
        }

        fun setupNet() {
            // envConfig supplies the SSL flag and env used in the builder and the scheme prefix
            // synced to UserInfoManager at the end.
            val envConfig = VNetClient.resolveEnvConfig(true, "")
            AppLog.instance.info("VmApplication", "init net env : $envConfig")
            VNetClient.init(
                VNetConfig.Builder()
                    .setAppVersionCode("255290")
                    .setProtocol(VNetConfig.Protocol.All)
                    .setAppVersionName("1.20.0+3520.e2a4346")
                    .setSsl(envConfig.isSSl)
                    .setEnv(envConfig.env)
                    .setBuildType(VNetConfig.BuildType.RELEASE)
                    .setUrlConfig(
                        VNetUrlConfig(
                            "api.dev.service.example",
                            "api.test.service.example",
                            "api.service.example",
                            "api.dev.service.example",
                        )
                    )
                    // Refreshes the token named by the insight, blocking until it is done
                    .setCallback { insight ->
                        runBlocking(object : CoroutineExceptionHandler,
                            AbstractCoroutineContextElement(CoroutineExceptionHandler) {
                            // Logs the failure at error level with the exception text.
                            override fun handleException(context: CoroutineContext, exception: Throwable) {
                                AppLog.instance.error("VmApplication", "refresh token $exception")
                            }
                        }) {
                            AppLog.instance.debug("VmApplication", "refresh token insight $insight")
                            // Each insight maps to one guarded refresh.
                            when (insight) {
                                TokenUpdateInsight.GuestToken -> {
                                    TokenRefreshWorker.refreshGuestTokenGuarded()
                                }

                                TokenUpdateInsight.UserAndDeviceToken -> {
                                    TokenRefreshWorker.refreshTokenGuarded()
                                }
                            }
                        }
                    }
                    .build()
            )
            val extra = hashMapOf<String, String>()
            extra["ssl"] = if (envConfig.isSSl) "https://" else "http://"
            // Stores the scheme under the key "ssl" for UserInfoManager's extra sync info.
            UserInfoManager.addExtraSyncInfo(extra)
        }

        fun setupDeviceInfo() {
            val appInfo = AppContext.appInfo
            // The lambda reads getDeviceInfo when invoked, so the VMTP.DeviceInfo it builds
            // reflects the device info at call time, not at init.
            DeviceInfoManager.init(appInfo.versionName(), appInfo.versionCode()) {
                val deviceInfo = DeviceInfoManager.getDeviceInfo()
                VMTP.DeviceInfo.newBuilder()
                    .setPlatform(VMTP.Platform.ANDROID)
                    .setUuid(deviceInfo.deviceId)
                    .setBundle("com.telraren.dramax")
                    .setVersion(deviceInfo.versionName)
                    .setBuild(deviceInfo.versionCode)
                    .setName("")
                    .setModel(deviceInfo.deviceModel)
                    .setOsInfo(deviceInfo.osVersion)
                    .setScale(deviceInfo.screenScale)
                    .build()
            }
        }

        fun setupFlutterEngine() {
            val cache = FlutterEngineCache.getInstance()

            // Built on the application context, so the engine is not tied to any activity.
            val engine =
                FlutterEngine(AppContext.application)
            // Flutter reads the initial route only when the Dart entrypoint starts, so this must
            // come before executeDartEntrypoint.
            engine.navigationChannel.setInitialRoute("/")

            // Event and method channel handlers go on the messenger before Dart starts, so they
            // are ready for its first calls.
            FlutterEventChannelStreamHandler.register(engine.dartExecutor.binaryMessenger)
            FlutterMethodChannelSteamHandler(engine.dartExecutor.binaryMessenger)
            engine.plugins.add(RecordPlugin())

            engine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
            // The Pigeon host APIs are bound after the entrypoint has started, on the same
            // messenger.
            UserInfoApi.setUp(engine.dartExecutor.binaryMessenger, PUserInfoApi())
            AppConfigApi.setUp(engine.dartExecutor.binaryMessenger, PAppConfigApi())

            // Cached under "com.telraren.dramax"; code that looks the engine up must use that
            // exact key.
            cache.put("com.telraren.dramax", engine)
        }

        fun setupCrashReport() {
            // A fresh scope on Dispatchers.Default keeps crash setup off the calling thread;
            // nothing keeps or cancels it.
            CoroutineScope(Dispatchers.Default).launch {
                CrashUtils.init(AppContext.application)
            }
        }

        /**
         * Builds a JSON string with method appLifecycle and the status flag, e.g.
         * {"method":"appLifecycle","status":true}.
         */
        private fun sendAppLifecycleEvent(status: Boolean) {
            val event = ArrayMap<String, Any>()
            event["method"] = "appLifecycle"
            event["status"] = status
            FlutterEventChannelStreamHandler.sendEvent(JSONObject(event).toString())
        }

        fun setupAppConfig() {
            // Runs the config request on Dispatchers.IO in its own uncancelled scope, so setup
            // returns without waiting for it.
            CoroutineScope(Dispatchers.IO).launch {
                AppConfigManager.requestAppConfig(true)
            }
        }
    }
}
