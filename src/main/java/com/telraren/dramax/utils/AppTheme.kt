/*
 * Maps stored integer codes to themes; fromValue throws on unknown codes.
 */
package com.telraren.dramax.utils

/**
 * app theme
 **/
enum class AppTheme(val value: Int) {
  Dark(1),
  Light(2),
  FollowBySystem(3);

  companion object {
    fun fromValue(value: Int): AppTheme {
      return values().first { it.value == value }
    }
  }
}
