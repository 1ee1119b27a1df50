/*
 * Immutable record of a file's category, fid, location, uuid and MetadataX details.
 */
package com.telraren.dramax.biz.main.bean

import androidx.annotation.Keep

@Keep
data class FileInfo(
    val category: String,
    val fid: Int,
    val location: String,
    val metadata: MetadataX,
    val uuid: String
)
