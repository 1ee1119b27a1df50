package com.telraren.dramax.infrastructure.vuploader

import java.io.File

// True when the part of the file name between "_" and "." equals the tag.
fun File.matchesTag(tag: String): Boolean {
    val snapName = name
        .takeIf { it.contains("_") && it.contains(".") && it.indexOf(".") > it.indexOf("_") }

    // Uses the first "_" and first ".", so "a_b_c.txt" compares "b_c".
    return snapName
        ?.substring(snapName.indexOf("_") + 1, snapName.indexOf("."))
        ?.let { it == tag }
        ?: false
}
