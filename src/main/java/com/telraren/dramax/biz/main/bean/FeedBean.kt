/*
 * Holds one feed entry with text fields, a Cover, an avatar list and a voice flag, and none of its
 * fields is nullable; clickTotal is kept as a String rather than a number.
 */
package com.telraren.dramax.biz.main.bean

import androidx.annotation.Keep

@Keep
data class FeedBean(
        val clickTotal: String,
        val collectionId: String,
        val cover: Cover,
        val id: Int,
        val npc: String,
        val npcAvatar: List<String>,
        val router: String,
        val summary: String,
        val title: String,
        val voice: Boolean
)
