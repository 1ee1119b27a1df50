/*
 * Pigeon message carrying the IM app id, which toList and fromList convert to and from a
 * one-element list.
 */
package com.telraren.dramax.flutter.pigeon

data class AppConfig (

val imAppId: String
) {
    companion object {
        fun fromList(list: List<Any?>): AppConfig {
            val imAppId = list[0] as String
            return AppConfig(imAppId)
        }
    }
    fun toList(): List<Any?> {
        return listOf(
            imAppId,
                        )
    }
}
