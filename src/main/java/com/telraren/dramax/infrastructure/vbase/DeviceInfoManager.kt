/*
 * Stores version data and an optional provider lambda from init, and builds one cached DeviceInfo
 * lazily on the first getDeviceInfo call.
 */
package com.telraren.dramax.infrastructure.vbase

object DeviceInfoManager {

    private var versionName = ""
    private var versionCode = 0
    private var deviceInfoProvider: (() -> Any?)? = null
    private var deviceInfo: DeviceInfo? = null

    @Suppress("UNCHECKED_CAST")
    fun <T> fetchProvidedDeviceInfo(): T = deviceInfoProvider?.invoke() as T

    fun init(versionName: String, versionCode: Int, provider: (() -> Any?)?) {
        this.versionName = versionName
        this.versionCode = versionCode
        this.deviceInfoProvider = provider
    }

    fun getDeviceInfo(): DeviceInfo {
        if (deviceInfo == null) {
            // Uses whatever versionName and versionCode are set at this moment; calling init later
            // does not rebuild the cached value.
            deviceInfo = DeviceInfo(versionName, versionCode)
        }
        return deviceInfo!!
    }
}
