/*
 * Drives a plugin context through its lifecycle stages by forwarding each stage to MelnoVia and
 * calling the matching plugin callback inside the context's scope. Construction fills in a missing
 * jar file from the native plugin's code source. ACTIVE can be deferred through the injected
 * scheduler, which by default runs the task at once on the caller's thread. DISABLE and close both
 * finish by closing the context.
 */
package melnovia.common.platform

import java.io.File
import java.net.JarURLConnection
import melnovia.common.LifeCycle
import melnovia.common.MelnoVia
import melnovia.common.runtime.PluginContext
import melnovia.common.runtime.ScopedContext
import melnovia.common.runtime.kernel.KernelHooks
import melnovia.common.runtime.platform.PlatformSession

/**
 * 默认会话:按 [PluginBootstrap] 与 [MelnoVia] 推进生命周期,
 * 并调用 plugin 的 onLoad/onEnable/onActive/onDisable。
 */
open class BasicPlatformSession(
    private val ctx: PluginContext,
    private val activeScheduler: (Runnable) -> Unit = { it.run() },
) : PlatformSession {

    init {
        // 未指定 jarFile 时,从 nativePlugin 的 CodeSource 推断
        if (ctx.jarFile == null) {
            // When nativePlugin is null or no existing file is resolved, jarFile stays null.
            ctx.nativePlugin
                ?.let(::resolveCodeSource)
                ?.let(ctx::jarFile)
        }
        PluginBootstrap.registerCacheCleanup(ctx)
    }

    override val context: PluginContext
        get() = ctx

    override fun lifeCycle(stage: LifeCycle) {
        when (stage) {
            LifeCycle.CONST -> {
                PluginBootstrap.initContext(ctx)
                MelnoVia.lifeCycle(LifeCycle.CONST, ctx)
            }
            LifeCycle.INIT -> {
                MelnoVia.lifeCycle(LifeCycle.INIT, ctx)
            }
            LifeCycle.LOAD -> {
                MelnoVia.lifeCycle(LifeCycle.LOAD, ctx)
                val plugin = Plugin.getInstance(ctx)
                // The stopped check runs after MelnoVia's LOAD handling, so a stop during that
                // stage suppresses onLoad.
                if (plugin != null && !ctx.isStopped) ScopedContext.runWith(ctx) { plugin.onLoad() }
            }
            LifeCycle.ENABLE -> {
                // The executor starts before kernel attach and MelnoVia's ENABLE; when services
                // are null, nothing is started.
                PlatformFactory.services(ctx)?.executor?.start()
                // 子插件不挂接到 kernel
                if (!ctx.isChild) KernelHooks.onPluginAttach(ctx)
                MelnoVia.lifeCycle(LifeCycle.ENABLE, ctx)
                val plugin = Plugin.getInstance(ctx)
                if (plugin != null && !ctx.isStopped) ScopedContext.runWith(ctx) { plugin.onEnable() }
            }
            LifeCycle.ACTIVE -> {
                // 已停止或已关闭的插件不再进入 ACTIVE
                if (ctx.isStopped || ctx.isClosed) return
                MelnoVia.lifeCycle(LifeCycle.ACTIVE, ctx)
                val plugin = Plugin.getInstance(ctx)
                if (plugin != null && !ctx.isStopped) ScopedContext.runWith(ctx) { plugin.onActive() }
            }
            LifeCycle.DISABLE -> {
                // use closes this session afterwards, even on exceptions, so close() and its
                // detach always follow. Unlike the other stages, the plugin callback runs before
                // MelnoVia's stage handler here.
                use {
                    val plugin = Plugin.getInstance(ctx)
                    if (plugin != null && !ctx.isStopped) ScopedContext.runWith(ctx) { plugin.onDisable() }
                    MelnoVia.lifeCycle(LifeCycle.DISABLE, ctx)
                    // 在 ctx 作用域内释放唤醒的对象
                    ScopedContext.runWith(ctx) {
                        PluginBootstrap.releaseAwoken(ctx)
                    }
                }
            }
        }
    }

    override fun scheduleActive() {
        // lifeCycle checks this again when the runnable finally runs, because the context may stop
        // in between.
        if (ctx.isStopped || ctx.isClosed) return
        activeScheduler(Runnable {
            lifeCycle(LifeCycle.ACTIVE)
        })
    }

    override fun close() {
        // Read before ctx.use closes the context.
        val isChild = ctx.isChild
        ctx.use {
            if (!isChild) KernelHooks.onPluginDetach(it)
        }
    }

    companion object {
        /**
         * 从 plugin 字节码的 [java.security.CodeSource] 反推 jar 文件。
         */
        fun resolveCodeSource(nativePlugin: Any): File? {
            // A missing protection domain or code source, or any exception, yields null.
            val location = runCatching {
                nativePlugin.javaClass.protectionDomain?.codeSource?.location
            }.getOrNull() ?: return null
            return runCatching {
                // A jar URL such as jar:file:/a/p.jar!/ resolves to /a/p.jar. Other locations are
                // converted directly, and a path that does not exist gives null.
                val file = if ("jar" == location.protocol) {
                    (location.openConnection() as JarURLConnection).jarFileURL.toURI().let(::File)
                } else {
                    File(location.toURI())
                }
                file.takeIf(File::exists)
            }.getOrNull()
        }
    }
}
