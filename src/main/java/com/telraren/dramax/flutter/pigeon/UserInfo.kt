/*
 * Packs a user token and a device token into a two-item list, and back again, for the message
 * codec.
 */
package com.telraren.dramax.flutter.pigeon

/** 统一管理 user token & device token */
data class UserInfo (
    val userToken: String,
    val deviceToken: String
)
 {
  fun toList(): List<Any?> {
    return listOf(
      userToken,
      deviceToken,
    )
  }

  companion object {
    fun fromList(list: List<Any?>): UserInfo {
      // This throws if the list has fewer than two items or either item is not a String.
      val userToken = list[0] as String
      val deviceToken = list[1] as String
      return UserInfo(userToken, deviceToken)
    }
  }
}
