/*
 * Gathers device model, OS version, screen density and a persistent device ID once at
 * construction, and formats two user-agent strings from them. It reads the display and storage
 * through AppContext, so AppContext.install must have run first. The ID prefers a SHA-1 hex of
 * ANDROID_ID and falls back to a random UUID kept in device.dat under the app data directory.
 */
package com.telraren.dramax.infrastructure.vbase

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.text.NumberFormat
import java.util.Locale
import java.util.UUID

class DeviceInfo(val versionName: String, val versionCode: Int) {
    val deviceModel: String
    val userAgent: String
    val simpleUserAgent: String
    val osVersion: String
    val screenScale: Float
    val deviceId: String

    init {
        deviceModel = Utils.concat(Build.BRAND, Build.MODEL)
        osVersion = Utils.concat(Build.VERSION.BASE_OS, Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL)
        screenScale = AppContext.requireContext().resources.displayMetrics.density
        deviceId = readDeviceId(AppContext.requireContext())
        // Example: version 1.2, code 5 and scale 2.75 in an English locale give dramaX/1.2-5
        // (model; os; Scale/2.75).
        userAgent = String.format(
            Locale.getDefault(),
            "%s/%s-%d (%s; %s; Scale/%s)",
            "dramaX",
            versionName,
            versionCode,
            deviceModel,
            osVersion,
            NumberFormat.getInstance().format(screenScale)
        )
        simpleUserAgent = String.format(
            Locale.getDefault(),
            "%s/%s",
            "dramaX",
            versionName
        )
    }

    private fun readDeviceId(context: Context): String {
        //优先获取ANDROID_ID
        try {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            if (!TextUtils.isEmpty(androidId)) {
                // Hashing means the raw ANDROID_ID is never returned.
                return Utils.hex(Utils.sha1(androidId.toByteArray()))
            }
        } catch (e: Exception) {
            Log.e("DeviceInfo", "Read ANDROID_ID failed: $e")
        }

        //读UUID
        var uuid = ""
        val uuidFile = File(context.dataDir, "device.dat")
        // A read failure leaves uuid empty, so a new one is generated below.
        if (uuidFile.exists()) {
            try {
                val fileBytes = Files.readAllBytes(uuidFile.toPath())
                uuid = String(fileBytes, StandardCharsets.UTF_8)
            } catch (e: Exception) {
                Log.e("DeviceInfo", "Read uuid failed: $e")
            }
        }

        //生成UUID 写入本地
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString()
            try {
                // CREATE alone opens an existing file for writing from its start. A write failure
                // still returns the new UUID, so the ID can differ on the next launch.
                Files.write(
                    uuidFile.toPath(),
                    uuid.toByteArray(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE
                )
            } catch (e: Exception) {
                Log.e("DeviceInfo", "Read uuid failed: $e")
            }
        }
        return uuid
    }
}
