/*
 * Stand-in for the platform's runtime layers: it knows no layered loader, so there is no layer to
 * tell of the packages that relocated jars on melnovia's own loader took.
 */
package melnovia.loader

object RuntimeLayers {

    fun registerCoreRelocatedPrefix(prefix: String) {}

    /** The id of a layered loader; null, as no layer is registered here. */
    fun loaderIdOf(loader: ClassLoader?): String? = null
}
