package com.telraren.dramax.infrastructure.passport

import androidx.annotation.Keep

@Keep
data class UserUidToken(

    var uid:Long,

    var token:String?,

    var refreshToken:String?,

    var tokenExpires:Long,

) {
    // Tokens are masked so that logging this object does not leak them.
    override fun toString(): String =
        "UserUidToken(uid=$uid, token=${if (token.isNullOrEmpty()) token else "***"}, refreshToken=${if (refreshToken.isNullOrEmpty()) refreshToken else "***"}, tokenExpires=$tokenExpires)"
}
