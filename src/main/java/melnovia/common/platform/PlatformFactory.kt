/*
 * Keeps one PlatformServices per plugin context, created on demand.
 */
package melnovia.common.platform

import melnovia.common.runtime.ContextKey
import melnovia.common.runtime.PluginContext

/**
 * 每个 context 一张服务表，首次使用时创建，由平台填入各槽
 */
object PlatformFactory {

    private val SERVICES_KEY = ContextKey.of<PlatformServices>("PlatformFactory.services")

    /**
     * getOrPut builds it on first call, so the result is never null.
     */
    fun services(ctx: PluginContext): PlatformServices? = ctx.getOrPut(SERVICES_KEY, ::PlatformServices)
}
