/*
 * Optional cache settings, with every field nullable so any may be left unset.
 */
package com.telraren.dramax.flutter

data class HttpDelegateCacheControl(
    val maxStale: Int?,
    val maxAgeRequest: Int?,
    val maxAgeResponse: Int?,
    val enableCache: Boolean?,
    val enableStore: Boolean?,
    val noConnectTrigger: Boolean?
)
