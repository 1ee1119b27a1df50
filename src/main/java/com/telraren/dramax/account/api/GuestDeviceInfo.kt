/*
 * Holds the device details nested in the guest token request. @Keep preserves field names such as
 * os_info exactly as written.
 */
package com.telraren.dramax.account.api

import androidx.annotation.Keep

@Keep
data class
GuestDeviceInfo(
    val build: Int,
    val bundle: String,
    val model: String,
    val name: String,
    val os_info: String,
    val platform: Int,
    val scale: Float,
    val uuid: String,
    val version: String,
)
