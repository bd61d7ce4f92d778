/*
 * Drives BasicPlatformSession through the lifecycle stages with a plugin compiled at test time.
 * Each callback records itself in Events, tagged with the plugin id of the current scoped context,
 * so both order and context can be asserted. The tests also cover a stopped or closed plugin, a
 * context built from an already loaded plugin instance, and kernel bindings that move between
 * hosts. Each context gets an executor that only records its start. Events and KernelBindings are
 * global, so both are reset around every test.
 */
package melnovia

import java.io.File
import melnovia.common.LifeCycle
import melnovia.common.MelnoVia
import melnovia.common.io.getPluginClassIndex
import melnovia.common.platform.BasicPlatformSession
import melnovia.common.platform.KernelBindings
import melnovia.common.platform.PlatformFactory
import melnovia.common.platform.service.PlatformExecutor
import melnovia.common.runtime.PluginContext
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LifecycleTest {

    @TempDir
    lateinit var dir: File

    /**
     * log reads the id from the current scoped context, so each entry shows that the callback ran
     * inside the plugin's context. The binding registered in onEnable records mount and unmount
     * against its host.
     */
    private val pluginSource = """
        package demo;
        import melnovia.Events;
        import melnovia.common.platform.KernelBindings;
        import melnovia.common.platform.Plugin;
        import melnovia.common.runtime.ScopedContext;
        public class HelloPlugin extends Plugin {
            private void log(String what) { Events.list.add(what + ":" + ScopedContext.INSTANCE.currentOrNull().getPluginId()); }
            public void onLoad() { log("load"); }
            public void onEnable() {
                log("enable");
                KernelBindings.INSTANCE.register("demo", host -> {
                    Events.list.add("mount:" + host.getPluginId());
                    return () -> Events.list.add("unmount:" + host.getPluginId());
                });
            }
            public void onActive() { log("active"); }
            public void onDisable() { log("disable"); }
        }
    """.trimIndent()

    private fun pluginJar(name: String) = writeJar(
        File(dir, "$name.jar"),
        mapOf("demo.HelloPlugin" to pluginSource),
        mapOf("META-INF/melnovia/index" to "demo.HelloPlugin super=melnovia.common.platform.Plugin\n"),
    )

    private fun session(ctx: PluginContext): BasicPlatformSession {
        // When services returns null, the executor stays unchanged and no executor event is
        // recorded.
        PlatformFactory.services(ctx)?.executor = object : PlatformExecutor {
            override fun start() { Events.list.add("executor:${ctx.pluginId}") }
        }
        return BasicPlatformSession(ctx)
    }

    /**
     * Running the reset both before and after keeps global state from leaking into or out of each
     * test.
     */
    @BeforeEach
    @AfterEach
    fun reset() {
        Events.list.clear()
        KernelBindings.resetForTesting()
    }

    @Test
    fun `host drives the plugin's own callbacks through every stage`() {
        val ctx = pluginContext(pluginJar("hello"))
        val session = session(ctx)
        // The stages run in order, and scheduleActive is what moves the plugin to ACTIVE.
        listOf(LifeCycle.CONST, LifeCycle.INIT, LifeCycle.LOAD, LifeCycle.ENABLE).forEach(session::lifeCycle)
        session.scheduleActive()
        assertEquals(LifeCycle.ACTIVE, MelnoVia.stageOf(ctx))
        val index = getPluginClassIndex(ctx)
        session.lifeCycle(LifeCycle.DISABLE)
        // The executor starts between load and enable. The binding mounts as soon as onEnable
        // registers it, and it unmounts after onDisable.
        assertEquals(
            listOf("load:hello", "executor:hello", "enable:hello", "mount:hello", "active:hello", "disable:hello", "unmount:hello"),
            Events.list,
        )
        // DISABLE also closes the context.
        assertTrue(ctx.isClosed)
        // Closing the context cleared its index cache, so the index is read anew.
        assertNotSame(index, getPluginClassIndex(ctx))
    }

    @Test
    fun `a stopped or closed plugin gets no further callback`() {
        val ctx = pluginContext(pluginJar("stopped"))
        val session = session(ctx)
        listOf(LifeCycle.CONST, LifeCycle.INIT, LifeCycle.LOAD).forEach(session::lifeCycle)
        // The flag is set after LOAD, so only the load and executor entries already recorded
        // remain.
        ctx.isStopped = true
        session.lifeCycle(LifeCycle.ENABLE)
        session.scheduleActive()
        session.lifeCycle(LifeCycle.ACTIVE)
        session.lifeCycle(LifeCycle.DISABLE)
        assertEquals(listOf("load:stopped", "executor:stopped"), Events.list)

        val closed = pluginContext(pluginJar("closed"))
        val second = session(closed)
        second.close()
        second.lifeCycle(LifeCycle.ACTIVE)
        // Events is not cleared between the two halves, so a count still at 2 means the closed
        // session added nothing.
        assertEquals(2, Events.list.size)
    }

    @Test
    fun `a missing jar file is taken from the native plugin's code source`() {
        val jar = pluginJar("native")
        val loaded = pluginContext(jar).pluginClassLoader!!.loadClass("demo.HelloPlugin")
        // The context is built with no jarFile, only the native plugin instance.
        val ctx = PluginContext("native", loaded.classLoader, nativePlugin = loaded.getDeclaredConstructor().newInstance())
        // Constructing the session alone fills jarFile from the plugin class's code source.
        BasicPlatformSession(ctx)
        assertEquals(jar.canonicalFile, ctx.jarFile?.canonicalFile)
    }

    @Test
    fun `bindings follow the kernel host through handoff and stop`() {
        val first = PluginContext("first", null)
        val second = PluginContext("second", null)
        val child = PluginContext("child", null, parent = first)
        val sessions = listOf(first, child, second).map { BasicPlatformSession(it).apply { lifeCycle(LifeCycle.ENABLE) } }
        // Registering "k" twice still gives a single mount per host in the expected list.
        repeat(2) {
            KernelBindings.register("k") { host ->
                Events.list.add("mount:${host.pluginId}")
                AutoCloseable { Events.list.add("unmount:${host.pluginId}") }
            }
        }
        sessions[1].lifeCycle(LifeCycle.DISABLE) // the child never attached, so nothing moves
        // Disabling the first host unmounts the binding there and mounts it on second, which is
        // the next enabled top-level context.
        sessions[0].lifeCycle(LifeCycle.DISABLE)
        sessions[2].lifeCycle(LifeCycle.DISABLE)
        assertEquals(listOf("mount:first", "unmount:first", "mount:second", "unmount:second"), Events.list)
    }
}
