/*
 * The core's side of a plugin's start and end: CONST loads the runtime dependencies that the
 * plugin's indexed classes declare, the plugin instance is awoken once per context, and closing
 * the context clears its class-index caches.
 */
package melnovia.common.platform

import melnovia.common.env.RuntimeDependencies
import melnovia.common.env.RuntimeDependency
import melnovia.common.env.RuntimeEnvDependency
import melnovia.common.inject.ClassIndexResolver
import melnovia.common.runtime.ContextKey
import melnovia.common.runtime.PluginContext
import melnovia.common.runtime.ScopedContext

object PluginBootstrap {

    /** Holds the awoken plugin, or null once it is known that the plugin has none. */
    private class Awoken(val plugin: Plugin?)

    private val AWOKEN_KEY = ContextKey.of<Awoken>("PluginBootstrap.awoken")

    /**
     * 加载插件自身索引类声明的运行时依赖；失败抛给宿主
     */
    fun initContext(ctx: PluginContext) {
        val plugin = ClassIndexResolver.indexView(ctx).plugin
        val declaring = plugin.classesWithClassAnnotation(RuntimeDependency::class.java.name) +
            plugin.classesWithClassAnnotation(RuntimeDependencies::class.java.name)
        // Index order, so declarations load in the order the plugin's classes are listed.
        val names = plugin.allClassNames.filter { it in declaring }
        ScopedContext.runWith(ctx) {
            for (clazz in ClassIndexResolver.resolveFiltered(names, ctx)) {
                RuntimeEnvDependency().loadDependency(clazz)
            }
        }
    }

    fun registerCacheCleanup(ctx: PluginContext) {
        ctx.onClose { ClassIndexResolver.clear(ctx) }
    }

    internal fun awaken(ctx: PluginContext, create: () -> Plugin?): Plugin? =
        ctx.getOrPut(AWOKEN_KEY) { Awoken(create()) }.plugin

    fun releaseAwoken(ctx: PluginContext) {
        ctx.remove(AWOKEN_KEY)
    }
}
