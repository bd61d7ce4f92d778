/*
 * Tracks the attached top-level plugins in attach order. The first one is the kernel host: the
 * first attach starts the kernel, a detaching host hands off to the next attached plugin, and the
 * last detach stops the kernel. Handlers are called outside the lock, each guarded on its own.
 */
package melnovia.common.runtime.kernel

import melnovia.common.MelnoVia
import melnovia.common.runtime.PluginContext

object KernelHooks {

    private val lock = Any()
    private val attached = LinkedHashSet<PluginContext>()
    private val handlers = LinkedHashMap<String, KernelHostHandler>()
    private var host: PluginContext? = null

    fun onPluginAttach(ctx: PluginContext) {
        val started = synchronized(lock) {
            if (!attached.add(ctx) || host != null) return
            host = ctx
            handlers.values.toList()
        }
        notify(started) { it.onKernelStart(ctx) }
    }

    fun onPluginDetach(ctx: PluginContext) {
        val next: PluginContext?
        val targets = synchronized(lock) {
            if (!attached.remove(ctx) || host !== ctx) return
            next = attached.firstOrNull()
            host = next
            handlers.values.toList()
        }
        if (next != null) notify(targets) { it.onHostHandoff(ctx, next) } else notify(targets) { it.onKernelStop(ctx) }
    }

    /**
     * Keeps one handler per id; a new one is told of a host that is already up, because plugins
     * register in onEnable, after their own attach.
     */
    fun registerKernelHandler(handler: KernelHostHandler) {
        val current = synchronized(lock) {
            if (handlers.putIfAbsent(handler.id(), handler) != null) return
            host
        }
        if (current != null) notify(listOf(handler)) { it.onKernelStart(current) }
    }

    private fun notify(targets: List<KernelHostHandler>, call: (KernelHostHandler) -> Unit) {
        for (handler in targets) {
            runCatching { call(handler) }.onFailure { MelnoVia.warning(it, "Kernel handler {0} failed", handler.id()) }
        }
    }
}
