/*
 * Takes the file-name text between the first "_" and the first "." when that dot comes later, e.g.
 * "a_net.txt" gives "net", and reports whether tags contains it.
 */
package com.telraren.dramax.infrastructure.vlog.core

import java.io.File

fun File.fileNameMatchesTag(tags: List<String>?): Boolean {
    val tag = this.name?.run {
        if (contains("_") && contains(".") && indexOf(".") > indexOf("_")) {
            substring(indexOf("_") + 1, indexOf("."))
        } else null
    }
    tags?.forEach { if (tag == it) return true }
    return  false
}
