/*
 * Enum with two constants, GuestToken and UserAndDeviceToken.
 */
package com.telraren.dramax.infrastructure.vnet

enum class TokenUpdateInsight {
    GuestToken, UserAndDeviceToken
}
