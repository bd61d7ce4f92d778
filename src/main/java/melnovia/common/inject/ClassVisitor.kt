/*
 * Base for scan targets whose four overridable lists name what to match.
 */
package melnovia.common.inject

/**
 * 调用方实现：声明要找的类注解、字段注解、方法注解与父类型（类名），均为空时匹配所有类
 */
abstract class ClassVisitor {

    open fun targetClassAnnotations(): Collection<String> = emptyList()

    open fun targetFieldAnnotations(): Collection<String> = emptyList()

    open fun targetMethodAnnotations(): Collection<String> = emptyList()

    open fun targetSuperTypes(): Collection<String> = emptyList()

    /**
     * Calls each override anew, so the result follows what subclasses return at call time.
     */
    fun hasTargetFilter(): Boolean = targetClassAnnotations().isNotEmpty() || targetFieldAnnotations().isNotEmpty() ||
        targetMethodAnnotations().isNotEmpty() || targetSuperTypes().isNotEmpty()
}
