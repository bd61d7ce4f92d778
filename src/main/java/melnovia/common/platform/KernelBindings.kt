/*
 * Keeps a keyed table of mount callbacks and ties each returned handle to the plugin context
 * currently recorded as kernel host. register stores a callback, hooks the shared host handler
 * into KernelHooks, and mounts at once if a host is already recorded. Host start or handoff runs
 * mountAll, which closes every old handle and then mounts all callbacks on the new host; kernel
 * stop closes everything and clears the host. Shared state sits behind one lock while callbacks
 * and close calls run outside it, so each mount is rechecked after it returns.
 */
package melnovia.common.platform

import melnovia.common.MelnoVia
import melnovia.common.runtime.PluginContext
import melnovia.common.runtime.kernel.KernelHooks
import melnovia.common.runtime.kernel.KernelHostHandler

/**
 * 内核作用域绑定
 *
 * 用 [register] 登记的绑定在宿主上线时挂载：登记时宿主已在线则当场挂载一份，
 * 之后 [KernelHostHandler.onKernelStart] / [KernelHostHandler.onHostHandoff] 时重新挂载，
 * 旧 handle 随即 close；[KernelHostHandler.onKernelStop] 时全部 close。
 */
object KernelBindings {

    private const val HANDLER_ID = "melnovia:kernel-bindings"

    private val lock = Any()
    /**
     * Insertion-ordered, so mountAll mounts callbacks in registration order; keys leave only
     * through resetForTesting.
     */
    private val factories = LinkedHashMap<String, (PluginContext) -> AutoCloseable>()
    /**
     * At most one live handle per key, always for the host in mountedHost.
     */
    private val activeHandles = LinkedHashMap<String, AutoCloseable>()
    /**
     * Null before the first start or handoff and again after stop; mountSingle compares it by
     * identity.
     */
    private var mountedHost: PluginContext? = null

    private val hostHandler = object : KernelHostHandler {
        override fun id(): String = HANDLER_ID

        override fun onKernelStart(hostContext: PluginContext) = mountAll(hostContext)

        override fun onHostHandoff(oldHost: PluginContext, newHost: PluginContext) = mountAll(newHost)

        override fun onKernelStop(lastHost: PluginContext) = unmountAll()
    }

    /**
     * 登记一份"宿主一上线就该绑"的绑定
     * @param key 绑定键，同一 key 只保留首次登记
     * @param mount 宿主在线时被调用，返回的 handle 在宿主下线或换宿主时 close
     */
    fun register(key: String, mount: (PluginContext) -> AutoCloseable) {
        val isNew: Boolean
        val immediateHost: PluginContext?
        synchronized(lock) {
            // putIfAbsent keeps the first callback, so a repeated key is ignored and triggers no
            // mount.
            isNew = factories.putIfAbsent(key, mount) == null
            immediateHost = mountedHost
        }
        KernelHooks.registerKernelHandler(hostHandler)
        // 宿主已在线：当场绑一份（重复挂载由 mountSingle 内的检查拦下）
        if (isNew && immediateHost != null && !immediateHost.isClosed) {
            mountSingle(key, mount, immediateHost)
        }
    }

    private fun mountAll(host: PluginContext) {
        val oldHandles: List<AutoCloseable>
        val snapshot: List<Pair<String, (PluginContext) -> AutoCloseable>>
        synchronized(lock) {
            oldHandles = ArrayList(activeHandles.values)
            activeHandles.clear()
            mountedHost = host
            snapshot = factories.map { it.key to it.value }
        }
        closeHandles(oldHandles)
        // Old handles were already closed above, so nothing stays bound to the previous host even
        // when the new one is closed.
        if (host.isClosed) return // 宿主已关闭：不绑到已关闭的 context
        for ((key, factory) in snapshot) {
            mountSingle(key, factory, host)
        }
    }

    private fun mountSingle(key: String, factory: (PluginContext) -> AutoCloseable, host: PluginContext) {
        synchronized(lock) {
            // 宿主已换 / 已关闭 / 该 key 已挂载：放弃本次
            if (mountedHost !== host || activeHandles.containsKey(key) || host.isClosed) return
        }
        // 在锁外调用 mount 回调
        val closeable = runCatching { factory.invoke(host) }
            .onFailure { MelnoVia.warning(it, "KernelScoped 绑定挂载失败: {0}", key) }
            .getOrNull() ?: return
        // Example: if a handoff switches mountedHost to host B while the callback runs for host A,
        // the recheck fails and A's handle is closed below instead of stored.
        var stale = false
        synchronized(lock) {
            // 锁内复检：挂载期间宿主可能已换或已关闭，或该 key 已被并发挂载
            if (mountedHost === host && !host.isClosed && !activeHandles.containsKey(key)) {
                activeHandles[key] = closeable
            } else {
                stale = true // 本次挂载作废，handle 即刻 close
            }
        }
        if (stale) runCatching { closeable.close() }
    }

    private fun unmountAll() {
        val oldHandles = synchronized(lock) {
            val handles = ArrayList(activeHandles.values)
            activeHandles.clear()
            mountedHost = null
            handles
        }
        closeHandles(oldHandles)
    }

    private fun closeHandles(handles: List<AutoCloseable>) {
        // Each close runs in its own runCatching, so one failing handle does not stop the rest.
        for (handle in handles) runCatching { handle.close() }
    }

    /**
     * Unlike unmountAll, also drops every registered callback.
     */
    @JvmStatic
    fun resetForTesting() {
        val oldHandles = synchronized(lock) {
            val handles = ArrayList(activeHandles.values)
            activeHandles.clear()
            factories.clear()
            mountedHost = null
            handles
        }
        closeHandles(oldHandles)
    }
}
