/*
 * Defines the getGuestToken body, which wraps the auth type, source and a GuestDeviceInfo.
 */
package com.telraren.dramax.account.api

import androidx.annotation.Keep

@Keep
data class
GuestTokenRequestBody(
    val authType: String,
    val source: String,
    val device: GuestDeviceInfo,
)
