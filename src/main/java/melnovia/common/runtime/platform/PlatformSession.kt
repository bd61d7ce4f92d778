package melnovia.common.runtime.platform

import melnovia.common.LifeCycle
import melnovia.common.runtime.PluginContext

/**
 * 平台会话：宿主用它推进一个插件 context 的生命周期
 */
interface PlatformSession : AutoCloseable {
    val context: PluginContext

    fun lifeCycle(stage: LifeCycle)

    /** Runs ACTIVE when the platform is ready for it, which may be later than the call. */
    fun scheduleActive()

    override fun close()
}
