package com.telraren.dramax.infrastructure.passport

import androidx.annotation.Keep

@Keep
data class GuestToken(var gid: Long, var token: String?, var refreshToken: String?, var tokenExpires: Long) {
    // Tokens are masked so that logging this object does not leak them.
    override fun toString(): String =
        "GuestToken(gid=$gid, token=${if (token.isNullOrEmpty()) token else "***"}, refreshToken=${if (refreshToken.isNullOrEmpty()) refreshToken else "***"}, tokenExpires=$tokenExpires)"
}
