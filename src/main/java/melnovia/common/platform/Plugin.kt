package melnovia.common.platform

import java.lang.reflect.Modifier
import melnovia.common.inject.ClassIndexResolver
import melnovia.common.runtime.PluginContext

/**
 * 插件主类的基类：插件 jar 里继承它的类由类索引找到，每个 context 唤醒一次
 */
abstract class Plugin {

    open fun onLoad() {}

    open fun onEnable() {}

    open fun onActive() {}

    open fun onDisable() {}

    companion object {

        /** The plugin's own subclass, awoken once per context; null when the plugin has none. */
        fun getInstance(ctx: PluginContext): Plugin? = PluginBootstrap.awaken(ctx) {
            val loader = ctx.pluginClassLoader ?: return@awaken null
            val view = ClassIndexResolver.indexView(ctx)
            val mainClass = view.subTypesOf(Plugin::class.java.name).asSequence()
                .filter { it in view.plugin }
                .map { Class.forName(it, false, loader) }
                .firstOrNull { !Modifier.isAbstract(it.modifiers) && Plugin::class.java.isAssignableFrom(it) }
                ?: return@awaken null
            // A Kotlin object keeps its one instance in INSTANCE.
            val instance = runCatching { mainClass.getField("INSTANCE").get(null) }.getOrNull()
                ?: mainClass.getDeclaredConstructor().newInstance()
            instance as Plugin
        }
    }
}
