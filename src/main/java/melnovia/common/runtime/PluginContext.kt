/*
 * One plugin's runtime context: its identity, loader, parent and jar, a stop flag that the plugin
 * or its host may set, per-context state under typed keys, and close actions run once on close.
 */
package melnovia.common.runtime

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import melnovia.common.MelnoVia

class PluginContext(
    val pluginId: String,
    val pluginClassLoader: ClassLoader?,
    val parent: PluginContext? = null,
    val nativePlugin: Any? = null,
    jarFile: File? = null,
) : AutoCloseable {

    @Volatile
    var jarFile: File? = jarFile
        private set

    /** Set later when the jar is only known after construction, e.g. from the code source. */
    fun jarFile(file: File) {
        jarFile = file
    }

    @Volatile
    var isStopped: Boolean = false

    @Volatile
    var isClosed: Boolean = false
        private set

    /** 子插件：有父 context */
    val isChild: Boolean get() = parent != null

    private val state = ConcurrentHashMap<ContextKey<*>, Any>()
    private val closeActions = CopyOnWriteArrayList<() -> Unit>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getOrPut(key: ContextKey<T>, factory: () -> T): T =
        state.computeIfAbsent(key) { factory() } as T

    fun remove(key: ContextKey<*>) {
        state.remove(key)
    }

    fun onClose(action: () -> Unit) {
        closeActions.add(action)
    }

    /** Runs each close action once; one that throws is logged and the rest still run. */
    override fun close() {
        synchronized(this) {
            if (isClosed) return
            isClosed = true
        }
        for (action in closeActions) {
            runCatching(action).onFailure { MelnoVia.warning(it, "Close action of {0} failed", pluginId) }
        }
    }

    override fun toString(): String = "PluginContext($pluginId)"
}

/** A typed key for per-context state; keys compare by identity. */
class ContextKey<T> private constructor(val name: String) {
    override fun toString(): String = name

    companion object {
        fun <T> of(name: String): ContextKey<T> = ContextKey(name)
    }
}

/** Thrown when code that needs a current plugin context runs outside one. */
class MissingPluginContextException(where: String) :
    IllegalStateException("$where needs a current PluginContext (run it inside ScopedContext.runWith)")
