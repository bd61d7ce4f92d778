/*
 * Checks the class index from two sides: the parsed text form, with its release filtering, merge
 * order and a cyclic supertype walk, and the resolver that joins melnovia's core index with a
 * plugin's own index. The resolver turns names into classes without running their initialisers,
 * and it caches per context until clear. Each test builds a plugin jar from Java sources compiled
 * at test time plus an index resource, so query results can be compared with what the sources
 * declare. Static initialisers write to the Events list, which is how the tests show that none
 * ran.
 */
package melnovia

import java.io.File
import melnovia.common.inject.ClassIndexResolver
import melnovia.common.inject.ClassVisitor
import melnovia.common.inject.ContextClassIndex
import melnovia.common.runtime.PluginContext
import melnovia.library.reflex.index.ClassIndex
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The plugin index names this annotation by its full name, melnovia.Marker. The first test also
 * expects the core index to list CoreThing under it.
 */
annotation class Marker

/**
 * demo.Service extends this class, so a subtype query for it must reach demo.Sub, which sits two
 * levels down.
 */
open class CoreBase

/** Listed in the core index; reading it must not run this initialiser. */
class CoreThing : CoreBase() {
    /**
     * Only initialising CoreThing adds the event. The second test expects an empty Events list
     * after every class has been resolved.
     */
    companion object {
        init { Events.list.add("CoreThing initialised") }
    }
}

class ClassIndexTest {

    @TempDir
    lateinit var dir: File

    /**
     * demo.Service$1 is the anonymous class created for the `inner` field, so getClasses and
     * resolveFiltered have a nested name to leave out. demo.Holder carries Marker only on a field
     * and a method, so it shows up in those two queries and not in the class one.
     */
    private val pluginIndex = """
        demo.Service super=melnovia.CoreBase class=melnovia.Marker
        demo.Service${'$'}1 super=java.lang.Object
        demo.Sub super=demo.Service
        demo.Holder field=melnovia.Marker method=melnovia.Marker
    """.trimIndent()

    /**
     * The jar is always indexed.jar, so a second call overwrites the file that an earlier
     * context's loader already points at.
     */
    private fun plugin(index: String = pluginIndex): PluginContext = pluginContext(writeJar(
        File(dir, "indexed.jar"),
        mapOf(
            "demo.Service" to """
                package demo;
                @melnovia.Marker public class Service extends melnovia.CoreBase {
                    static { melnovia.Events.list.add("Service initialised"); }
                    Object inner = new Object() {};
                }
            """.trimIndent(),
            "demo.Sub" to "package demo; public class Sub extends Service {}",
            "demo.Holder" to "package demo; public class Holder { @melnovia.Marker int field; @melnovia.Marker void method() {} }",
        ),
        mapOf("META-INF/melnovia/index" to index),
    ))

    /**
     * With both lists empty, matches is expected to accept any class.
     */
    private fun visitor(superTypes: List<String> = emptyList(), classAnnotations: List<String> = emptyList()) = object : ClassVisitor() {
        override fun targetSuperTypes() = superTypes
        override fun targetClassAnnotations() = classAnnotations
    }

    @Test
    fun `the core and plugin indexes combine for queries`() {
        val ctx = plugin()
        val view = ClassIndexResolver.indexView(ctx)
        val index = ClassIndexResolver.getClassIndex(ctx)
        assertTrue("melnovia.CoreThing" in index && "demo.Holder" in index)
        assertEquals(setOf("melnovia.CoreThing", "demo.Service"), view.classesWithClassAnnotation(Marker::class.java.name))
        assertEquals(setOf("demo.Holder"), view.classesWithFieldAnnotation(Marker::class.java.name))
        assertEquals(setOf("demo.Holder"), view.classesWithMethodAnnotation(Marker::class.java.name))
        // demo.Sub names only demo.Service, yet it is returned for CoreBase, so subTypesOf walks
        // beyond direct subtypes.
        assertEquals(setOf("melnovia.CoreThing", "demo.Service", "demo.Sub"), view.subTypesOf(CoreBase::class.java.name))

        val targets = visitor(listOf("demo.Service"), listOf(Marker::class.java.name))
        // The expected result is the union of both criteria. CoreThing and demo.Service come in
        // through Marker, and demo.Sub comes in as a subtype of demo.Service. demo.Holder has
        // neither, as the next check confirms.
        assertEquals(setOf("melnovia.CoreThing", "demo.Service", "demo.Sub"), targets.let(view::selectTargets).toSet())
        assertFalse(view.matches("demo.Holder", targets))
        assertTrue(view.matches("demo.Holder", visitor()))

        // A rewritten index is read again once the context's caches are cleared.
        plugin("demo.Holder")
        ClassIndexResolver.clear(ctx)
        // The rewritten index lists only demo.Holder, so demo.Service drops out of the merged
        // index.
        assertFalse("demo.Service" in ClassIndexResolver.getClassIndex(ctx))
    }

    @Test
    fun `classes are read from bytes, filtered and cached until clear`() {
        // Events is global and shared with other tests, so it is emptied before the check that no
        // initialiser ran.
        Events.list.clear()
        val ctx = plugin()
        val classes = ClassIndexResolver.getClasses(ctx)
        // demo.Service$1 is in the index but not in the result, and the core classes come back
        // alongside the plugin's.
        assertEquals(setOf("melnovia.CoreThing", "melnovia.CoreBase", "demo.Service", "demo.Sub", "demo.Holder"), classes.map { it.name }.toSet())
        assertNotNull(classes.first { it.name == "demo.Service" }.getAnnotationIfPresent(Marker::class.java))
        assertEquals(emptyList<String>(), Events.list)

        // Of the two names, only demo.Service passes the filter, so single() holds.
        val service = ClassIndexResolver.resolveFiltered(listOf("demo.Service$1", "demo.Service"), ctx).single()
        // The same list instance means the second call was served from the context's cache.
        assertSame(classes, ClassIndexResolver.getClasses(ctx))
        ClassIndexResolver.openSession(ctx).use { assertSame(service, it.resolveFiltered("demo.Service")) }
        ClassIndexResolver.clear(ctx)
        assertNotSame(classes, ClassIndexResolver.getClasses(ctx))
    }

    @Test
    fun `releases, merge precedence and the subtype walk`() {
        // Every release above 17 is dropped.
        fun read(text: String) = ClassIndex.read(text.byteInputStream(), 17)
        // release=21 is skipped because it is above 17, and release=11 is kept. The plain a.X line
        // has release 0, so it loses to 11 even though it comes later. The # line is a comment, so
        // a.Y never enters.
        val index = read("a.X release=21\na.X release=11 super=a.Old\na.X\n# a.Y\n")
        assertEquals("META-INF/versions/11/a/X.class", index.entryOf("a.X")!!.jarEntryPath())
        assertFalse("a.Y" in index)

        // The second index wins for a.X, so super=a.New replaces the entry that named a.Old.
        val merged = ClassIndex.merge(index, read("a.X super=a.New"))
        assertEquals(setOf("a.X"), merged.directSubTypesOf("a.New"))
        assertTrue(merged.directSubTypesOf("a.Old").isEmpty())

        // b.A's supertype is b.C, which closes a cycle. The walk must end and return b.A itself,
        // reached through b.C.
        val cyclic = ContextClassIndex(read("b.B super=b.A\nb.C super=b.B,b.A"), read("b.A super=b.C"))
        assertEquals(setOf("b.B", "b.C", "b.A"), cyclic.subTypesOf("b.A"))
    }
}
