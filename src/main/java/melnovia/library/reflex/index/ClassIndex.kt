/*
 * A class index read from text, so that classes can be found by supertype and annotation without
 * loading them. One class a line, whitespace-separated: the class name, then `key=a,b` groups:
 * `super` (direct superclass and interfaces), `class`, `field` and `method` (annotation class names
 * on the class, its fields and its methods) and `release` (N for a class kept under
 * META-INF/versions/N/). Blank lines and lines starting with # are skipped.
 */
package melnovia.library.reflex.index

import java.io.InputStream
import java.nio.charset.StandardCharsets

class ClassIndex private constructor(private val entries: Map<String, Entry>) {

    class Entry(
        val name: String,
        val superTypes: List<String>,
        val classAnnotations: List<String>,
        val fieldAnnotations: List<String>,
        val methodAnnotations: List<String>,
        val release: Int,
    ) {
        /** Where the class's bytes stand in its jar, inside META-INF/versions/N/ for a release. */
        fun jarEntryPath(): String {
            val path = name.replace('.', '/') + ".class"
            return if (release > 0) "META-INF/versions/$release/$path" else path
        }
    }

    val allClassNames: Set<String> get() = entries.keys

    fun entryOf(name: String): Entry? = entries[name]

    operator fun contains(name: String): Boolean = name in entries

    fun isEmpty(): Boolean = entries.isEmpty()

    private val byClassAnnotation by lazy { invert { it.classAnnotations } }
    private val byFieldAnnotation by lazy { invert { it.fieldAnnotations } }
    private val byMethodAnnotation by lazy { invert { it.methodAnnotations } }
    private val bySuperType by lazy { invert { it.superTypes } }

    fun classesWithClassAnnotation(name: String): Set<String> = byClassAnnotation[name] ?: emptySet()

    fun classesWithFieldAnnotation(name: String): Set<String> = byFieldAnnotation[name] ?: emptySet()

    fun classesWithMethodAnnotation(name: String): Set<String> = byMethodAnnotation[name] ?: emptySet()

    /** Classes naming [name] as their superclass or one of their interfaces. */
    fun directSubTypesOf(name: String): Set<String> = bySuperType[name] ?: emptySet()

    private fun invert(keys: (Entry) -> List<String>): Map<String, Set<String>> {
        val out = HashMap<String, LinkedHashSet<String>>()
        for (entry in entries.values) {
            for (key in keys(entry)) out.getOrPut(key, ::LinkedHashSet).add(entry.name)
        }
        return out
    }

    companion object {

        val EMPTY = ClassIndex(emptyMap())

        fun currentJvmMajorVersion(): Int = Runtime.version().feature()

        /** [b]'s entries win for a name that both hold. */
        fun merge(a: ClassIndex, b: ClassIndex): ClassIndex {
            if (b.isEmpty()) return a
            if (a.isEmpty()) return b
            return ClassIndex(LinkedHashMap(a.entries).apply { putAll(b.entries) })
        }

        /** Reads every [path] resource that [loader] sees; a later one wins for a shared name. */
        fun readAllFromClassLoader(loader: ClassLoader, path: String, jvmMajor: Int): ClassIndex {
            var index = EMPTY
            for (url in loader.getResources(path)) {
                // Uncached, so a rewritten jar is read anew.
                val connection = url.openConnection().apply { useCaches = false }
                index = merge(index, connection.getInputStream().use { read(it, jvmMajor) })
            }
            return index
        }

        /**
         * Parses one index file. A line for a release above [jvmMajor] is left out, and of several
         * releases of one class the highest that fits wins.
         */
        fun read(input: InputStream, jvmMajor: Int): ClassIndex {
            val entries = LinkedHashMap<String, Entry>()
            input.bufferedReader(StandardCharsets.UTF_8).forEachLine { raw ->
                val line = raw.trim()
                if (line.isEmpty() || line.startsWith("#")) return@forEachLine
                val parts = line.split(Regex("\\s+"))
                val groups = parts.drop(1).associate {
                    it.substringBefore('=') to it.substringAfter('=', "").split(',').filter(String::isNotEmpty)
                }
                val release = groups["release"]?.firstOrNull()?.toInt() ?: 0
                if (release > jvmMajor) return@forEachLine
                val previous = entries[parts[0]]
                if (previous != null && previous.release > release) return@forEachLine
                entries[parts[0]] = Entry(
                    parts[0],
                    groups["super"].orEmpty(),
                    groups["class"].orEmpty(),
                    groups["field"].orEmpty(),
                    groups["method"].orEmpty(),
                    release,
                )
            }
            return if (entries.isEmpty()) EMPTY else ClassIndex(entries)
        }
    }
}
