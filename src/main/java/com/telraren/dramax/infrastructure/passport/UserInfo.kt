/*
 * Pairs a user's uid token with a guest token; both can be replaced.
 */
package com.telraren.dramax.infrastructure.passport

import androidx.annotation.Keep

@Keep
data class UserInfo(var userUidToken: UserUidToken, var guestToken: GuestToken)
