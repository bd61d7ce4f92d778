/*
 * The plugin's side of the class index: the index that the plugin jar ships, kept on the context
 * as one object until cleared, and classes read from that jar's bytes.
 */
package melnovia.common.io

import java.util.jar.JarFile
import melnovia.common.runtime.ContextKey
import melnovia.common.runtime.PluginContext
import melnovia.library.reflex.AnalyseMode
import melnovia.library.reflex.ClassAnalyser
import melnovia.library.reflex.LazyClass
import melnovia.library.reflex.ReflexClass
import melnovia.library.reflex.index.ClassIndex

private const val INDEX_PATH = "META-INF/melnovia/index"

private val PLUGIN_INDEX_KEY = ContextKey.of<ClassIndex>("PluginClassIndex.index")

/**
 * 插件 jar 自带的索引；同一 context 内返回同一对象（indexView 按引用比较），无 jar 或无索引时为 EMPTY
 */
fun getPluginClassIndex(ctx: PluginContext): ClassIndex = ctx.getOrPut(PLUGIN_INDEX_KEY) {
    val jar = ctx.jarFile?.takeIf { it.isFile } ?: return@getOrPut ClassIndex.EMPTY
    JarFile(jar).use { jf ->
        val entry = jf.getJarEntry(INDEX_PATH) ?: return@use ClassIndex.EMPTY
        jf.getInputStream(entry).use { ClassIndex.read(it, ClassIndex.currentJvmMajorVersion()) }
    }
}

fun clearPluginClassIndexCache(ctx: PluginContext) {
    ctx.remove(PLUGIN_INDEX_KEY)
}

/**
 * Reads [className] from the jar that [jar] hands over, at the path its index entry names; null
 * when there is no jar or no such entry.
 */
fun resolvePluginReflexClass(className: String, ctx: PluginContext, jar: () -> JarFile?): ReflexClass? {
    val jarFile = jar() ?: return null
    val path = getPluginClassIndex(ctx).entryOf(className)?.jarEntryPath()
        ?: "${className.replace('.', '/')}.class"
    val entry = jarFile.getJarEntry(path) ?: return null
    val loader = ctx.pluginClassLoader ?: ClassIndex::class.java.classLoader
    val lazyClass = LazyClass.of(className) { Class.forName(className, false, loader) }
    val finder = ClassAnalyser.ClassFinder { Class.forName(it, false, loader) }
    return jarFile.getInputStream(entry).use {
        ReflexClass(ClassAnalyser.analyseByASM(lazyClass, it, finder), AnalyseMode.ASM_ONLY)
    }
}
