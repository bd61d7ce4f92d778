/*
 * Decides from a class name alone whether a scan keeps it; the context argument is not consulted.
 */
package melnovia.common.inject

import melnovia.common.runtime.PluginContext
import melnovia.library.reflex.ReflexClass

/**
 * 扫描时排除编译器生成、无人手写的类：匿名类、lambda、`$WhenMappings`、`$DefaultImpls`
 */
object ClassFilter {

    private val GENERATED_SUFFIXES = setOf("WhenMappings", "DefaultImpls")

    fun accepts(reflexClass: ReflexClass, ctx: PluginContext): Boolean {
        // For a.b.Outer$1 the nested parts are [1], all digits, so it is rejected; a top-level
        // name has no parts and passes.
        val nested = reflexClass.name.substringAfterLast('.').split('$').drop(1)
        return nested.none { part ->
            part.isEmpty() || part.all(Char::isDigit) || part in GENERATED_SUFFIXES || part.startsWith("lambda")
        }
    }
}
