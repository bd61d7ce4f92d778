/*
 * Stand-in for the platform's registry of layered runtime loaders. melnovia runs here in one flat
 * layer, so no loader is ever registered and every lookup finds none.
 */
package melnovia.boot

object ClassLoaderRegistry {

    /** A borrowed loader, given back on close. */
    interface Holder : AutoCloseable {
        fun loader(): ClassLoader
    }

    /** The loader held under [loaderId] for [holder], or null for an id it doesn't hold. */
    fun acquireExisting(loaderId: String, holder: String): Holder? = null
}
