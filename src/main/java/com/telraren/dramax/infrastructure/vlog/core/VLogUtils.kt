/*
 * Empty class that exposes one shared instance through its companion.
 */
package com.telraren.dramax.infrastructure.vlog.core

class VLogUtils {

    companion object {
        val instance = VLogUtils()
    }

}
