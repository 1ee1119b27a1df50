/*
 * Holds one process-wide ContextWrapper around the Application, plus the app info passed in with
 * it, in a static field. install must run first. Until then every require accessor throws
 * IllegalStateException, while context and getInstanceOrNull return null instead. A second install
 * call replaces the stored instance.
 */
package com.telraren.dramax.infrastructure.vbase

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.ContextWrapper

class AppContext(base: Context) : ContextWrapper(base) {
    lateinit var mApplication: Application
    lateinit var appInfo: IAppContextInfo

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: AppContext? = null

        fun requireAppInfo(): IAppContextInfo {
            if (instance == null) {
                throw IllegalStateException("Must call `AppContext.install(application)` on application created.")
            }
            return instance!!.appInfo
        }

        fun requireApplication(): Application {
            if (instance == null) {
                throw IllegalStateException("Must call `AppContext.install(application)` on application created.")
            }
            return instance!!.mApplication
        }

        val appInfo: IAppContextInfo get() = requireAppInfo()
        val application: Application get() = requireApplication()
        /**
         * Returns the wrapper itself, typed as Context, without the install check.
         */
        val context: Context? get() = instance

        fun requireInstance(): AppContext = requireContext()

        fun getInstanceOrNull(): AppContext? = instance

        @JvmStatic
        fun requireContext(): AppContext {
            if (instance == null) {
                throw IllegalStateException("Must call `AppContext.install(application)` on application created.")
            }
            return instance!!
        }

        /**
         * The wrapper is stored before its lateinit fields are set, so reading mApplication or
         * appInfo from it in between would throw.
         */
        fun install(application: Application, appInfo: IAppContextInfo) {
            instance = AppContext(application)
            instance!!.mApplication = application
            instance!!.appInfo = appInfo
        }
    }
}
