/*
 * Appends jars to a URLClassLoader, whose addURL is protected. Reflection into java.net is closed
 * on Java 17 without JVM options, so the method handle comes from the JDK's trusted lookup, read
 * through sun.misc.Unsafe from jdk.unsupported.
 */
package melnovia.boot

import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.net.URL
import java.net.URLClassLoader
import sun.misc.Unsafe

object ClassLoaderBridge {

    private val addUrlHandle: MethodHandle by lazy {
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        val field = MethodHandles.Lookup::class.java.getDeclaredField("IMPL_LOOKUP")
        @Suppress("DEPRECATION")
        val lookup = unsafe.getObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field)) as MethodHandles.Lookup
        lookup.findVirtual(URLClassLoader::class.java, "addURL", MethodType.methodType(Void.TYPE, URL::class.java))
    }

    fun addUrl(loader: URLClassLoader, url: URL) {
        addUrlHandle.invokeWithArguments(loader, url)
    }
}
