package com.telraren.dramax.support

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric's runner, with each test's app started as a phone starts it in a new process:
 * - the manifest's content providers are installed before the application's onCreate (androidx.startup's
 *   provider initialises WorkManager and the process lifecycle there); Robolectric has the switch but
 *   leaves it off;
 * - the process-wide singletons that a new process would not have yet (the startup initializer,
 *   WorkManager, the process lifecycle, AppCompat's list of live activities) are dropped, since the
 *   classes stay loaded from one test to the next.
 */
class AppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        freshProcess(sandbox.robolectricClassLoader)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    private fun freshProcess(loader: ClassLoader) {
        fun field(className: String, name: String) =
            loader.loadClass(className).getDeclaredField(name).apply { isAccessible = true }
        field("androidx.startup.AppInitializer", "sInstance").set(null, null)
        field("androidx.work.impl.WorkManagerImpl", "sDelegatedInstance").set(null, null)
        field("androidx.work.impl.WorkManagerImpl", "sDefaultInstance").set(null, null)
        (field("androidx.appcompat.app.AppCompatDelegate", "sActivityDelegates").get(null) as MutableCollection<*>).clear()

        val owner = field("androidx.lifecycle.ProcessLifecycleOwner", "newInstance").get(null)
        val registry = loader.loadClass("androidx.lifecycle.LifecycleRegistry")
            .getConstructor(loader.loadClass("androidx.lifecycle.LifecycleOwner")).newInstance(owner)
        mapOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true,
            "handler" to null, "registry" to registry).forEach { (name, value) ->
            field("androidx.lifecycle.ProcessLifecycleOwner", name).set(owner, value)
        }
    }
}
