package com.telraren.dramax.infrastructure.passport

import androidx.annotation.Keep

@Keep
data class GuestToken(var gid: Long, var token: String?, var refreshToken: String?, var tokenExpires: Long)
