/*
 * Holds one logger's settings, copied once from a Builder whose build checks the module name and
 * fills in the file paths. The Builder has no setters for the paths or the stack-trace and file
 * flags, so those keep their defaults. Paths are therefore always derived from the module name and
 * the logcat flag.
 */
package com.telraren.dramax.infrastructure.vlog

import android.content.Context
import java.io.File

class VLogConfig private constructor(builder: Builder) {

    val context: Context = builder.getContext()
    val logcat: Boolean = builder.getLogcat()
    val stackTrace: Boolean = builder.getStackTrace()
    val rootPath: String = builder.getRootPath()
    val toFile: Boolean = builder.getToFile()
    val moduleName: String = builder.getModule()
    val modulePath: String = builder.getModulePath()
    /**
     * An empty tag falls back to the module name; for example, setTag("") with setModule("net")
     * gives tag "net".
     */
    val tag : String = builder.getTag().takeIf {
        it.isNotEmpty()
    }?:builder.getModule()
    class Builder(private val context: Context) {
        private lateinit var mModule: String
        private var logcat = true
        private var stackTrace = false
        private var modulePath = ""
        private var rootPath = ""
        private var toFile = true
        private var tag = ""
        fun getContext(): Context = context
        fun getLogcat(): Boolean = logcat
        fun getModule(): String = mModule

        fun getTag(): String = tag

        fun getStackTrace(): Boolean = stackTrace

        fun getModulePath(): String = modulePath

        fun getRootPath(): String = rootPath

        fun getToFile(): Boolean = toFile

        fun setModule(name: String) = apply {
            this.mModule = name
        }

        fun setLogcat(logcat: Boolean) = apply {
            this.logcat = logcat
        }

        fun setTag(name: String) = apply {
            this.tag = name
        }
        // The logcat flag picks the folder. With logcat true and subPath "net", the result is
        // filesDir/vLog/debug/net; with false it is filesDir/vLog/release/net. setLogcat must
        // therefore come before build to affect the paths.
        fun resolvePath(subPath: String = ""): String {
            return if (logcat) {
                File(context.filesDir, "vLog/debug/$subPath").absolutePath
            } else {
                File(context.filesDir, "vLog/release/$subPath").absolutePath
            }
        }
        // Throws IllegalArgumentException without setModule. Otherwise it resolves modulePath
        // under the module name and rootPath as the bare debug or release folder, which holds
        // every module's folder.
        fun build(): VLogConfig {
            if (!::mModule.isInitialized) {
                throw IllegalArgumentException("Be sure to set the module name")
            }
            if (modulePath.isEmpty()) {
                modulePath = resolvePath(getModule())
            }
            if (rootPath.isEmpty()) {
                rootPath = resolvePath()
            }
            return VLogConfig(this)
        }
    }

    val isPathValid: Boolean get() = modulePath.isNullOrEmpty().not() && rootPath.isNullOrEmpty().not()

}
