/*
 * Answers class-index queries over a core index and a plugin index, giving the plugin's entries
 * precedence. Every set query goes through query, which drops core names that the plugin index
 * also holds, then appends the plugin result in insertion order. subTypesOf walks directSubTypesOf
 * breadth-first. selectTargets turns a ClassVisitor's target filters into a set of candidate class
 * names, which matches checks against.
 */
package melnovia.common.inject

import melnovia.library.reflex.index.ClassIndex
import java.util.ArrayDeque
import java.util.LinkedHashSet

class ContextClassIndex(val core: ClassIndex, val plugin: ClassIndex) {

    val merged: ClassIndex by lazy { ClassIndex.merge(core, plugin) }

    /**
     * Combines the core and plugin results: core entries that the plugin index also holds
     * are dropped, then the plugin results are appended.
     */
    private inline fun query(select: (ClassIndex) -> Set<String>): Set<String> {
        val base = select(core)
        val local = select(plugin)
        return when {
            // When one side is empty, or the plugin adds nothing and overlaps no core name, the
            // existing set is returned without copying.
            base.isEmpty() -> local
            plugin.isEmpty() -> base
            local.isEmpty() && base.none { it in plugin } -> base
            else -> {
                val out = LinkedHashSet<String>()
                for (name in base) {
                    if (name !in plugin) out.add(name)
                }
                out.addAll(local)
                out
            }
        }
    }

    /**
     * A name counts as present if either index holds it, and the plugin index is checked first.
     */
    operator fun contains(className: String): Boolean = className in plugin || className in core

    val allClassNames: Set<String> get() = query { it.allClassNames }

    fun classesWithClassAnnotation(name: String): Set<String> = query { it.classesWithClassAnnotation(name) }

    fun classesWithFieldAnnotation(name: String): Set<String> = query { it.classesWithFieldAnnotation(name) }

    fun classesWithMethodAnnotation(name: String): Set<String> = query { it.classesWithMethodAnnotation(name) }

    fun directSubTypesOf(name: String): Set<String> = query { it.directSubTypesOf(name) }

    fun subTypesOf(name: String): Set<String> {
        val result = LinkedHashSet<String>()
        val queue = ArrayDeque<String>(directSubTypesOf(name))
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            // result.add returns false for a name already seen, so shared or cyclic subtypes are
            // expanded once; with A->B,C and B->C, C appears once.
            if (result.add(current)) queue.addAll(directSubTypesOf(current))
        }
        return result
    }

    fun selectTargets(visitor: ClassVisitor): Collection<String> {
        val clsAnnos = visitor.targetClassAnnotations()
        val fldAnnos = visitor.targetFieldAnnotations()
        val mtdAnnos = visitor.targetMethodAnnotations()
        val superTypes = visitor.targetSuperTypes()
        val total = clsAnnos.size + fldAnnos.size + mtdAnnos.size + superTypes.size
        // With no filters at all, every indexed class is a candidate.
        if (total == 0) return allClassNames
        // A single filter returns that query's set directly, with no union copy.
        if (total == 1) {
            return when {
                clsAnnos.size == 1 -> classesWithClassAnnotation(clsAnnos.first())
                fldAnnos.size == 1 -> classesWithFieldAnnotation(fldAnnos.first())
                mtdAnnos.size == 1 -> classesWithMethodAnnotation(mtdAnnos.first())
                else -> subTypesOf(superTypes.first())
            }
        }
        // Several filters form a union, so a class matching any one of them is selected.
        val out = LinkedHashSet<String>()
        for (name in clsAnnos) out.addAll(classesWithClassAnnotation(name))
        for (name in fldAnnos) out.addAll(classesWithFieldAnnotation(name))
        for (name in mtdAnnos) out.addAll(classesWithMethodAnnotation(name))
        for (name in superTypes) out.addAll(subTypesOf(name))
        return out
    }

    fun matches(className: String, visitor: ClassVisitor): Boolean {
        // Without a target filter every class matches, and no candidate set is built.
        if (!visitor.hasTargetFilter()) return true
        return className in selectTargets(visitor)
    }
}
