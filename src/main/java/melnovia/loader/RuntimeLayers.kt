/*
 * Stand-in for the platform's runtime layers: it knows no layered loader, and keeps the packages
 * that relocated jars on melnovia's own loader took.
 */
package melnovia.loader

import java.util.concurrent.ConcurrentHashMap

object RuntimeLayers {

    private val coreRelocatedPrefixes = ConcurrentHashMap.newKeySet<String>()

    fun registerCoreRelocatedPrefix(prefix: String) {
        coreRelocatedPrefixes.add(prefix)
    }

    /** The id of a layered loader; null, as no layer is registered here. */
    fun loaderIdOf(loader: ClassLoader?): String? = null
}
