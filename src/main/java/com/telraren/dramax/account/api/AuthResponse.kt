/*
 * Holds the guest token reply. @Keep stops shrinking from renaming these fields.
 */
package com.telraren.dramax.account.api

import androidx.annotation.Keep

@Keep
data class
AuthResponse(
    val expires: String,
    val token: String,
    val refreshToken: String,
    val userId: String,
)
