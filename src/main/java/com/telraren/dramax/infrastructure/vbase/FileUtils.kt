/*
 * Copies a directory tree, and returns false for a null destination or a source that isn't a
 * directory; copy errors from copyRecursively still throw.
 */
package com.telraren.dramax.infrastructure.vbase

import java.io.File

object FileUtils {

    /**
     * Copies the folder's tree into dest, replacing files that are there already.
     */
    fun copyDir(src: File, dest: File?): Boolean {
        if (dest == null || !src.isDirectory) return false
        return src.copyRecursively(dest, overwrite = true)
    }
}
