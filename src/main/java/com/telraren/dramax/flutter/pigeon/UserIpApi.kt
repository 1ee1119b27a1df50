/*
 * Declares an asynchronous query for the current network access type, whose answer arrives through
 * a callback.
 */
package com.telraren.dramax.flutter.pigeon

import io.flutter.plugin.common.StandardMessageCodec

interface UserIpApi {
  /**
   * 获取当前上网方式
   */
  fun getType(callback: (Result<Long>) -> Unit)

  companion object {
    /** The codec used by UserIpApi. */
    val codec: StandardMessageCodec by lazy {
      StandardMessageCodec()
    }
  }
}
