/*
 * Declares the app-level facts and actions that AppContext hands out after install: version and
 * build flags, device details, privacy-consent flags with setters, connectivity, navigation to
 * login, and per-user or per-environment file locations.
 */
package com.telraren.dramax.infrastructure.vbase

import java.io.File

interface IAppContextInfo {
    fun versionName(): String
    fun versionCode(): Int
    fun isDebug(): Boolean
    fun osInfo(): String
    fun model(): String
    fun appName(): String
    fun userAgent(): String
    fun screenScale(): Float
    fun deviceId(): String
    fun getAdId(): String
    fun isAgreeUserPrivacy(): Boolean
    fun setAgreeUserPrivacy(isAgree: Boolean)
    fun isAgreeUserPrivacyForLogin(): Boolean
    fun setAgreeUserPrivacyForLogin(isAgree: Boolean)
    fun isConnectInternet(): Boolean
    fun launchToLoginPage()
    fun fileWithUid(uid: Long, path: String): File?
    fun isRelease(): Boolean
    fun hasInitComponentsNeedAgreePrivacy(): Boolean
    fun env(): String
    fun fileWithEnv(path: String): File
    fun getTrackFile(): File
}
