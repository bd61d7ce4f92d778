/*
 * Writes a relocated copy of a jar: classes and resources under each pattern's package move to the
 * relocated package, and every type reference in the classes is rewritten to match.
 */
package melnovia.loader.relocate

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.commons.ClassRemapper
import org.objectweb.asm.commons.Remapper

object JarRelocator {

    /** [pairs] alternate pattern and relocated pattern, as dotted package names. */
    @JvmStatic
    fun relocatePrefixPairs(input: File, output: File, pairs: List<String>) {
        val rules = pairs.chunked(2).map { (from, to) -> from.replace('.', '/') to to.replace('.', '/') }
        fun move(path: String): String {
            for ((from, to) in rules) {
                if (path == from || path.startsWith("$from/")) return to + path.substring(from.length)
            }
            return path
        }
        val remapper = object : Remapper() {
            override fun map(internalName: String): String = move(internalName)
        }
        val written = HashSet<String>()
        ZipFile(input).use { zip ->
            ZipOutputStream(output.outputStream().buffered()).use { out ->
                for (entry in zip.entries()) {
                    val name = move(entry.name)
                    if (!written.add(name)) continue
                    out.putNextEntry(ZipEntry(name))
                    if (!entry.isDirectory) {
                        val bytes = zip.getInputStream(entry).use { it.readBytes() }
                        out.write(if (entry.name.endsWith(".class")) relocateClass(bytes, remapper) else bytes)
                    }
                    out.closeEntry()
                }
            }
        }
    }

    private fun relocateClass(bytes: ByteArray, remapper: Remapper): ByteArray {
        val writer = ClassWriter(0)
        ClassReader(bytes).accept(ClassRemapper(writer, remapper), 0)
        return writer.toByteArray()
    }
}
