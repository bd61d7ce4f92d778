/*
 * The example host: it stands in for the game server's platform layer, which loads melnovia in
 * real use and is not rebuilt here. It gives one plugin jar a loader, a context and an executor,
 * then drives its session through every stage, printing each one.
 */
package melnovia.example

import java.io.File
import java.net.URLClassLoader
import kotlin.system.exitProcess
import melnovia.common.LifeCycle
import melnovia.common.MelnoVia
import melnovia.common.platform.BasicPlatformSession
import melnovia.common.platform.PlatformFactory
import melnovia.common.platform.service.PlatformExecutor
import melnovia.common.runtime.PluginContext

fun main(args: Array<String>) {
    if (args.size != 1) {
        System.err.println("usage: java -jar target/melnovia.jar <plugin.jar>")
        exitProcess(2)
    }
    val jar = File(args[0]).absoluteFile
    val loader = URLClassLoader(arrayOf(jar.toURI().toURL()), MelnoVia::class.java.classLoader)
    val ctx = PluginContext(jar.nameWithoutExtension, loader, jarFile = jar)
    PlatformFactory.services(ctx)?.executor = object : PlatformExecutor {
        override fun start() = println("[host] executor started")
    }
    val session = BasicPlatformSession(ctx)
    for (stage in listOf(LifeCycle.CONST, LifeCycle.INIT, LifeCycle.LOAD, LifeCycle.ENABLE)) {
        session.lifeCycle(stage)
        println("[host] $stage reached (recorded: ${MelnoVia.stageOf(ctx)})")
    }
    session.scheduleActive()
    println("[host] ACTIVE scheduled (recorded: ${MelnoVia.stageOf(ctx)})")
    session.lifeCycle(LifeCycle.DISABLE)
    println("[host] DISABLE reached, context closed: ${ctx.isClosed}")
}
