/*
 * Classes read from their bytes with ASM, without loading them: name, supertypes and annotations
 * with their values. Nested annotations arrive as value maps, arrays as lists and enum values as
 * their names. The Class itself is only loaded when LazyClass is asked for it.
 */
package melnovia.library.reflex

import java.io.InputStream
import org.objectweb.asm.AnnotationVisitor
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

enum class AnalyseMode {
    ASM_ONLY
}

/** A class by name, loaded only when [get] is called. */
class LazyClass private constructor(val name: String, loader: () -> Class<*>) {
    private val loaded by lazy(loader)

    fun get(): Class<*> = loaded

    companion object {
        fun of(name: String, loader: () -> Class<*>): LazyClass = LazyClass(name, loader)
    }
}

/** What the bytes of one class say; annotations are keyed by their class name. */
class ClassStructure(
    val owner: LazyClass,
    val name: String,
    val superName: String?,
    val interfaces: List<String>,
    val annotations: Map<String, Map<String, Any?>>,
)

/** An annotation's values by name, as read from class bytes. */
class ClassAnnotation(private val values: Map<String, Any?>) {
    fun properties(): Map<String, Any?> = values

    /** A list of nested annotations, each as its value map. */
    @Suppress("UNCHECKED_CAST")
    fun mapList(key: String): List<Map<String, Any?>> =
        (values[key] as? List<*>)?.filterIsInstance<Map<*, *>>()?.map { it as Map<String, Any?> } ?: emptyList()
}

class ReflexClass(val structure: ClassStructure, val mode: AnalyseMode) {

    val name: String get() = structure.name

    fun getAnnotationIfPresent(annotationClass: Class<out Annotation>): ClassAnnotation? =
        structure.annotations[annotationClass.name]?.let(::ClassAnnotation)

    override fun toString(): String = "ReflexClass($name)"
}

object ClassAnalyser {

    /** Finds a class by name for what the bytes refer to; reading a class alone needs none. */
    fun interface ClassFinder {
        fun find(name: String): Class<*>
    }

    fun analyseByASM(lazyClass: LazyClass, input: InputStream, finder: ClassFinder): ClassStructure {
        val reader = ClassReader(input)
        val annotations = LinkedHashMap<String, Map<String, Any?>>()
        reader.accept(object : ClassVisitor(Opcodes.ASM9) {
            override fun visitAnnotation(descriptor: String, visible: Boolean): AnnotationVisitor {
                val values = LinkedHashMap<String, Any?>()
                annotations[Type.getType(descriptor).className] = values
                return ValueCollector { name, value -> values[name!!] = value }
            }
        }, ClassReader.SKIP_CODE or ClassReader.SKIP_DEBUG or ClassReader.SKIP_FRAMES)
        return ClassStructure(
            lazyClass,
            reader.className.replace('/', '.'),
            reader.superName?.replace('/', '.'),
            reader.interfaces.map { it.replace('/', '.') },
            annotations,
        )
    }

    /** Hands each value to [sink]: nested annotations as maps, arrays as lists, enums as names. */
    private class ValueCollector(private val sink: (String?, Any?) -> Unit) : AnnotationVisitor(Opcodes.ASM9) {
        override fun visit(name: String?, value: Any?) {
            sink(name, if (value is Type) value.className else value)
        }

        override fun visitEnum(name: String?, descriptor: String, value: String) = sink(name, value)

        override fun visitAnnotation(name: String?, descriptor: String): AnnotationVisitor {
            val values = LinkedHashMap<String, Any?>()
            sink(name, values)
            return ValueCollector { key, value -> values[key!!] = value }
        }

        override fun visitArray(name: String?): AnnotationVisitor {
            val values = ArrayList<Any?>()
            sink(name, values)
            return ValueCollector { _, value -> values.add(value) }
        }
    }
}
