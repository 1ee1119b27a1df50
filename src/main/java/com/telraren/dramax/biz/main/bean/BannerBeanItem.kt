/*
 * Represents one element of BannerBean, pairing an int id and a url string with FileInfo and Link.
 */
package com.telraren.dramax.biz.main.bean

import androidx.annotation.Keep

@Keep
data class BannerBeanItem(
    val fileInfo: FileInfo,
    val id: Int,
    val link: Link,
    val url: String
)
