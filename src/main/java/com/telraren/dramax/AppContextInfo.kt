/*
 * Supplies the app's identity, device ID, environment-scoped file locations, privacy-consent flags
 * and user-agent string through the IAppContextInfo methods. File paths build on each other:
 * fileWithEnv roots everything under the application data directory, fileWithUid nests a per-user
 * folder inside that, and getTrackFile picks between the two. The general privacy consent is kept
 * in MMKV and survives restarts, while the login consent lives only in this object. userAgent is
 * assembled from the other identity methods, so changing any of them changes the header.
 */
package com.telraren.dramax

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.util.Log

import com.telraren.dramax.infrastructure.passport.UserInfoManager
import com.telraren.dramax.infrastructure.vbase.AppContext
import com.telraren.dramax.infrastructure.vbase.IAppContextInfo
import com.telraren.dramax.infrastructure.vbase.NetworkUtils
import com.telraren.dramax.infrastructure.vbase.Utils
import com.telraren.dramax.infrastructure.vnet.VNetClient
import com.telraren.dramax.infrastructure.vnet.VNetConfig
import com.telraren.dramax.service.Router
import com.tencent.mmkv.MMKV

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.text.NumberFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class AppContextInfo : IAppContextInfo {
    /**
     * Held only in memory, unlike the MMKV-backed general consent, so it starts false again for
     * every new instance.
     */
    private var agreeUserPrivacyForLogin: Boolean = false
    /**
     * Starts false and is flipped to true by the first hasInitComponentsNeedAgreePrivacy call.
     */
    private val initComponentsFlag: AtomicBoolean  = AtomicBoolean(false)

    /**
     * Tries three sources in order and returns the first that yields a value. If the device file
     * exists but cannot be read or is empty, a fresh UUID replaces it, so the ID changes in that
     * case.
     */
    fun readDeviceId(context: Context): String {
        var uuid = ""
        // 优先读 ANDROID_ID，经哈希后转为十六进制作为 ID
        try {
            val androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            if (!TextUtils.isEmpty(androidId)) {
                return Utils.hex(
                    Utils.sha1(
                        androidId.toByteArray(
                            StandardCharsets.UTF_8
                        )
                    )
                )
            }
        } catch (e: Exception) {
            Log.e("AppContextInfo", "Read ANDROID_ID failed: $e")
        }

        // 读取本地 UUID 文件
        val uuidFile = File(context.dataDir, "device.dat")
        // When the file is absent, uuid stays empty, which sends control into the generation
        // branch below.
        if (uuidFile.exists()) {
            try {
                uuid = String(Files.readAllBytes(uuidFile.toPath()), StandardCharsets.UTF_8)
            } catch (e: Exception) {
                Log.e("AppContextInfo", "Read uuid failed: " + e)
            }
        }

        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString()
            try {
                // CREATE makes the file if it does not exist. A write failure is only logged, so
                // the new UUID is returned but not kept, and the next call generates a different
                // one.
                Files.write(
                    uuidFile.toPath(),
                    uuid.toByteArray(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE
                )
            } catch (e: Exception) {
                Log.e("AppContextInfo", "Read uuid failed: " + e)
            }
        }
        return uuid
    }

    override fun appName(): String {
        return "dramaX"
    }

    override fun deviceId(): String {
        return readDeviceId(AppContext.requireContext())
    }

    override fun env(): String {
        // GRAY shares the ".test" suffix with TEST, so both use the same data subdirectory, and
        // PROD's empty suffix puts files directly under the data directory.
        return when (VNetClient.resolveEnvConfig(true, "").env) {
            VNetConfig.Environment.ENV_DEV -> ".dev"
            VNetConfig.Environment.ENV_TEST -> ".test"
            VNetConfig.Environment.ENV_GRAY -> ".test"
            VNetConfig.Environment.ENV_PROD -> ""
        }
    }

    /**
     * Only the environment directory is created here, not any parent folders inside path. For
     * example, in DEV "logs" maps to dataDir/.dev/logs, while in PROD it maps to dataDir/logs.
     */
    override fun fileWithEnv(path: String): File {
        if (TextUtils.isEmpty(AppContext.requireAppInfo().env())) {
            return File(AppContext.requireApplication().dataDir, path)
        }
        val dir = File(AppContext.requireApplication().dataDir, AppContext.requireAppInfo().env())
        Utils.createDirIfAbsent(dir)
        return File(dir, path)
    }

    override fun fileWithUid(uid: Long, path: String): File? {
        if (uid != 0L) {
            // The uid becomes 16 zero-padded hex digits, so uid 255 gives the folder
            // "00000000000000ff" inside the environment directory.
            val dir = fileWithEnv(java.lang.String.format("%016x", uid))
            Utils.createDirIfAbsent(dir)
            return File(dir, path)
        }
        // A uid of 0 has no per-user folder, so callers get null and must pick their own fallback.
        return null
    }

    override fun getAdId(): String {
        return "YOUR_AD_APP_ID"
    }

    override fun getTrackFile(): File {
        // A user ID of 0 makes fileWithUid return null, so logs go to the shared environment-level
        // "logs" directory. The returned File is that directory itself.
        val dir = fileWithUid(UserInfoManager.getUserId(), "logs") ?: fileWithEnv("logs")
        Utils.createDirIfAbsent(dir)
        return dir
    }

    override fun hasInitComponentsNeedAgreePrivacy(): Boolean {
        // Returns the previous value, so the first call returns false and every later call returns
        // true. Because getAndSet is atomic, only one caller sees false even when several threads
        // call at once.
        return initComponentsFlag.getAndSet(true);
    }

    override fun isAgreeUserPrivacy(): Boolean {
        return MMKV.defaultMMKV().getBoolean("key_is_agree_user_privacy", false);
    }

    override fun isAgreeUserPrivacyForLogin(): Boolean {
        return agreeUserPrivacyForLogin;
    }

    override fun isConnectInternet(): Boolean {
        return NetworkUtils.isConnected();
    }

    override fun isDebug(): Boolean {
        return false;
    }

    override fun isRelease(): Boolean {
        return true;
    }

    override fun launchToLoginPage() {
        Router.getInstance().navigate("/page/login")
    }

    override fun model(): String {
        return Utils.concat(Build.BRAND, Build.MODEL)
    }

    override fun osInfo(): String {
        return Utils.concat(Build.VERSION.BASE_OS, Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL)
    }

    override fun screenScale(): Float {
        return AppContext.requireContext().getResources().getDisplayMetrics().density;
    }

    override fun setAgreeUserPrivacy(isAgree: Boolean) {
        MMKV.defaultMMKV().putBoolean("key_is_agree_user_privacy", isAgree);
    }

    override fun setAgreeUserPrivacyForLogin(isAgree: Boolean) {
        agreeUserPrivacyForLogin = isAgree
    }

    override fun userAgent(): String {
        // This produces output such as "dramaX/1.20.0+3520.e2a4346-255290 (model; os;
        // Scale/2.75)". The scale is formatted with the default locale's NumberFormat, so some
        // locales write it as "2,75".
        return String.format(Locale.getDefault(), "%s/%s-%d (%s; %s; Scale/%s)", *arrayOf(
            appName(), versionName(), versionCode(), model(), osInfo(), NumberFormat.getInstance().format(
            screenScale().toDouble()
        )
        ))
    }

    override fun versionCode(): Int {
        return 255290;
    }

    override fun versionName(): String {
        return "1.20.0+3520.e2a4346";
    }
}
