/*
 * Callbacks for kernel host changes: start on first attach, handoff when the host detaches, stop
 * on the last detach.
 */
package melnovia.common.runtime.kernel

import melnovia.common.runtime.PluginContext

/**
 * 内核宿主变化的回调，按 [id] 去重登记到 [KernelHooks]
 */
interface KernelHostHandler {
    fun id(): String

    fun onKernelStart(hostContext: PluginContext)

    fun onHostHandoff(oldHost: PluginContext, newHost: PluginContext)

    fun onKernelStop(lastHost: PluginContext)
}
