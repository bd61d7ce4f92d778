/*
 * The environment of melnovia and of each plugin: every META-INF/melnovia/env.properties that a
 * loader sees, parents first, so a plugin's own file overrides what its parents ship.
 */
package melnovia.boot

import java.util.Properties

object Environment {

    const val ENV_PATH = "META-INF/melnovia/env.properties"

    private val global: Properties by lazy { load(Environment::class.java.classLoader) }

    fun load(loader: ClassLoader?): Properties {
        val env = Properties()
        if (loader == null) return env
        for (url in loader.getResources(ENV_PATH)) {
            val connection = url.openConnection().apply { useCaches = false }
            connection.getInputStream().use { env.load(it) }
        }
        return env
    }

    /** melnovia's own environment, read once. */
    fun current(): Properties = global

    /** 依赖库目录，key `library`，默认 `libraries` */
    fun fileLibs(env: Properties): String = env.getProperty("library", "libraries")

    fun repoCentral(env: Properties): String = env.getProperty("repo-central")
        ?: throw IllegalStateException("No central repository: set repo-central in $ENV_PATH")

    /** A stalled download fails after this long instead of hanging the plugin's start. */
    fun downloadReadTimeoutMs(): Int = 30_000
}
