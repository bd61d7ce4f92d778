/*
 * Exercises runtime dependency loading against a file-based Maven repository built in the temp
 * directory. It covers declarations read from annotations at CONST, transitive resolution through
 * a parent pom and exclusions, the on-disk library cache, jar relocation and direct jar injection.
 * Every plugin's env points `local` and central at that repository and sends downloaded files to a
 * library directory, so what lands on disk can be checked. The resolver's cache is static, so it
 * is cleared before and after each test, and again wherever a test needs a fresh resolve.
 */
package melnovia

import java.io.File
import java.net.URLClassLoader
import melnovia.boot.Environment
import melnovia.boot.MavenRepository
import melnovia.common.LifeCycle
import melnovia.common.env.JarRelocation
import melnovia.common.env.RuntimeEnvDependency
import melnovia.common.inject.ClassIndexResolver
import melnovia.common.platform.BasicPlatformSession
import melnovia.common.runtime.MissingPluginContextException
import melnovia.common.runtime.PluginContext
import melnovia.common.runtime.ScopedContext
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DependencyTest {

    @TempDir
    lateinit var dir: File

    /**
     * These are getters because JUnit sets dir only after construction. A stored initialiser would
     * read the lateinit field too early and throw.
     */
    private val repo get() = File(dir, "repo")
    private val libs get() = File(dir, "libs")
    private val repoUrl get() = repo.toURI().toString()

    /**
     * org.demo:lib:1.0 needs org.demo:dep, whose version comes from its parent's
     * dependencyManagement; dep needs org.demo:ex, which lib's pom excludes. Neither ex nor lib's
     * optional and test dependencies are published, so resolving them fails.
     */
    @BeforeEach
    fun publishLibrary() {
        RuntimeEnvDependency.clearCacheForTesting()
        // dep is compiled first because lib's source calls Dep.x() and needs dep.jar on its
        // classpath.
        val dep = writeJar(File(dir, "dep.jar"), mapOf("org.demo.Dep" to "package org.demo; public class Dep { public static String x() { return \"dep\"; } }"))
        val lib = writeJar(
            File(dir, "lib.jar"),
            mapOf("org.demo.Lib" to "package org.demo; public class Lib { public static String hi() { return \"lib says \" + Dep.x(); } }"),
            mapOf("org/demo/lib.txt" to "lib"),
            listOf(dep),
        )
        // The parent supplies dep's version through the dep.version property. lib declares dep
        // without a version, so resolution has to follow the parent pom and expand the property.
        publish(repo, "org.demo:parent:1.0", "<properties><dep.version>1.0</dep.version></properties><dependencyManagement><dependencies>" +
            "<dependency><groupId>org.demo</groupId><artifactId>dep</artifactId><version>\${dep.version}</version></dependency></dependencies></dependencyManagement>")
        // dep's own pom needs org.demo:ex, which is never published.
        publish(repo, "org.demo:dep:1.0", "<dependencies><dependency><groupId>org.demo</groupId><artifactId>ex</artifactId><version>1.0</version></dependency></dependencies>", dep)
        // None of ex, opt or tst exists in the repository. Resolving lib succeeds only if the
        // exclusion, the optional flag and the test scope each keep their artifact out.
        publish(repo, "org.demo:lib:1.0", "<parent><groupId>org.demo</groupId><artifactId>parent</artifactId><version>1.0</version></parent><dependencies>" +
            "<dependency><groupId>org.demo</groupId><artifactId>dep</artifactId><exclusions><exclusion><groupId>org.demo</groupId><artifactId>ex</artifactId></exclusion></exclusions></dependency>" +
            "<dependency><groupId>org.demo</groupId><artifactId>opt</artifactId><version>1.0</version><optional>true</optional></dependency>" +
            "<dependency><groupId>org.demo</groupId><artifactId>tst</artifactId><version>1.0</version><scope>test</scope></dependency></dependencies>", lib)
    }

    @AfterEach
    fun clearCaches() = RuntimeEnvDependency.clearCacheForTesting()

    /**
     * All lines go into the single env resource, one setting per line.
     */
    private fun env(vararg lines: String) = mapOf(Environment.ENV_PATH to lines.joinToString("\n"))

    /** A plugin whose env points `local` and central at the test repository. */
    private fun plugin(name: String = "plugin", sources: Map<String, String> = emptyMap(), index: String = "", library: File = libs): PluginContext =
        pluginContext(writeJar(File(dir, "$name.jar"), sources,
            env("repo-local=$repoUrl", "repo-central=$repoUrl", "library=${library.path}") + mapOf("META-INF/melnovia/index" to index)))

    /**
     * The class is not initialised, so this checks visibility through the plugin's loader without
     * running static code. A ClassNotFoundException becomes false.
     */
    private fun PluginContext.canLoad(name: String) =
        runCatching { Class.forName(name, false, pluginClassLoader) }.isSuccess

    @Test
    fun `declared dependencies are loaded at CONST`() {
        // Neither unpublished coordinate may stop CONST. One is marked ignoreException, and the
        // other carries a test class name.
        val ctx = plugin("declaring", mapOf("demo.Needs" to """
            package demo;
            import melnovia.common.env.RuntimeDependency;
            import melnovia.common.env.RuntimeDependencies;
            @RuntimeDependencies({
                @RuntimeDependency(value = "org.demo:missing:1.0", repository = "local", ignoreException = true),
                @RuntimeDependency(value = "org.demo:absent:1.0", repository = "local", test = "java.lang.String"),
                @RuntimeDependency(value = "org.demo:lib:1.0", repository = "local")
            })
            public class Needs {}
        """.trimIndent()), "demo.Needs class=melnovia.common.env.RuntimeDependencies")
        BasicPlatformSession(ctx).lifeCycle(LifeCycle.CONST)
        // Dep loads too, so the transitive dependency came in with lib.
        assertTrue(ctx.canLoad("org.demo.Lib") && ctx.canLoad("org.demo.Dep"))
    }

    @Test
    fun `the first failure is thrown after the other declarations and odd relocations fail`() {
        // The first declaration fails because it is unpublished. The second gives relocate a
        // single pattern with no relocated partner. The third is valid.
        val ctx = plugin("failing", mapOf("demo.Needs" to """
            package demo;
            import melnovia.common.env.RuntimeDependency;
            import melnovia.common.env.RuntimeDependencies;
            @RuntimeDependencies({
                @RuntimeDependency(value = "org.demo:missing:1.0", repository = "local"),
                @RuntimeDependency(value = "org.demo:lib:1.0", repository = "local", relocate = {"org.demo"}),
                @RuntimeDependency(value = "org.demo:lib:1.0", repository = "local")
            })
            public class Needs {}
        """.trimIndent()), "demo.Needs class=melnovia.common.env.RuntimeDependencies")
        val needs = ClassIndexResolver.resolveFiltered(listOf("demo.Needs"), ctx).single()
        // loadDependency needs a current plugin context, which runWith supplies.
        val failure = ScopedContext.runWith(ctx) { assertThrows(java.io.IOException::class.java) { RuntimeEnvDependency().loadDependency(needs) } }
        assertTrue(failure.message!!.contains("missing"))
        // The first failure is the one thrown, and the relocation failure rides along as its only
        // suppressed exception.
        assertTrue(failure.suppressed.single() is IllegalStateException)
        // The third declaration still ran, even though an earlier one had failed.
        assertTrue(ctx.canLoad("org.demo.Lib"))
    }

    @Test
    fun `a coordinate is loaded once and again from disk without the repository`() {
        val ctx = plugin()
        // The cast holds because pluginContext always builds a URLClassLoader.
        val loader = ctx.pluginClassLoader as URLClassLoader
        ScopedContext.runWith(ctx) {
            RuntimeEnvDependency().loadDependency("org.demo:lib:1.0", "local")
            RuntimeEnvDependency().loadDependency("org.demo:lib:1.0", "local")
            // A coordinate without a version is rejected outright.
            assertThrows(IllegalArgumentException::class.java) { RuntimeEnvDependency().loadDependency("org.demo:lib", "local") }
        }
        // The loader holds 3 URLs: the plugin's own jar plus lib and dep once each, even though
        // lib was loaded twice.
        assertEquals(3, loader.urLs.size)
        assertTrue(ctx.canLoad("org.demo.Dep"))

        // With the repository gone and the cache cleared, the next load can only be served from
        // the files already under libs.
        repo.deleteRecursively()
        RuntimeEnvDependency.clearCacheForTesting()
        val again = plugin("again")
        ScopedContext.runWith(again) { RuntimeEnvDependency().loadDependency("org.demo:lib:1.0", "local") }
        assertTrue(again.canLoad("org.demo.Dep"))
    }

    @Test
    fun `a changed pom invalidates the cached closure`() {
        ScopedContext.runWith(plugin()) { RuntimeEnvDependency().loadDependency("org.demo:lib:1.0") }
        // The rewritten pom in the library directory drops lib's dependency on dep.
        File(libs, "org/demo/lib/1.0/lib-1.0.pom").writeText("<project><groupId>org.demo</groupId><artifactId>lib</artifactId><version>1.0</version></project>")
        RuntimeEnvDependency.clearCacheForTesting()
        val ctx = plugin("changed")
        ScopedContext.runWith(ctx) { RuntimeEnvDependency().loadDependency("org.demo:lib:1.0") }
        assertTrue(ctx.canLoad("org.demo.Lib"))
        // Dep is now unreachable, so the closure was recomputed from the changed pom and not from
        // a stored list.
        assertFalse(ctx.canLoad("org.demo.Dep"))
    }

    @Test
    fun `resolution follows parent versions and leaves out excluded artifacts`() {
        val client = MavenRepository(libs, listOf(repoUrl), 1000)
        val lib = MavenRepository.Artifact.parseCompat("org.demo:lib:1.0")
        // The expected order is lib, then dep. ex is excluded, and opt and tst are skipped.
        assertEquals(listOf("org.demo:lib:1.0", "org.demo:dep:1.0"), client.resolve(listOf(lib), emptySet()).keys.map { it.toString() })
        // The second argument excludes by group and artifact, which leaves lib alone.
        assertEquals(listOf("org.demo:lib:1.0"), client.resolve(listOf(lib), setOf("org.demo:dep")).keys.map { it.toString() })
    }

    @Test
    fun `a relocated copy is written once and loads under the new package`() {
        val ctx = plugin()
        val rules = listOf(JarRelocation("org.demo", "shaded.demo"))
        ScopedContext.runWith(ctx) { RuntimeEnvDependency().loadDependency("org.demo:lib:1.0", rules) }
        // The class is initialised so that hi() can run. "lib says dep" shows that Lib's reference
        // to Dep was rewritten and that dep was relocated as well.
        val hi = Class.forName("shaded.demo.Lib", true, ctx.pluginClassLoader).getMethod("hi")
        assertEquals("lib says dep", hi.invoke(null))
        // Resources move with the package, not only classes.
        assertNotNull(ctx.pluginClassLoader!!.getResource("shaded/demo/lib.txt"))
        assertFalse(ctx.canLoad("org.demo.Lib"))

        val jar = File(libs, "org/demo/lib/1.0/lib-1.0.jar")
        val copy = RuntimeEnvDependency.relocateJar(jar, rules)
        copy.setLastModified(0)
        // The second call keeps the existing copy, so the timestamp forced to 0 survives and
        // nothing is rewritten.
        assertEquals(0, RuntimeEnvDependency.relocateJar(jar, rules).lastModified())
    }

    @Test
    fun `a local jar is injected once, and only inside a plugin context`() {
        val jar = File(repo, "org/demo/dep/1.0/dep-1.0.jar")
        // Outside runWith there is no current context to inject into.
        assertThrows(MissingPluginContextException::class.java) { RuntimeEnvDependency.inject(jar, null, true) }
        val ctx = plugin()
        ScopedContext.runWith(ctx) {
            assertEquals(ctx.pluginClassLoader, RuntimeEnvDependency.inject(jar, null, true))
            // The same jar injected again gives null, which marks it as already present.
            assertNull(RuntimeEnvDependency.inject(jar, null, true))
        }
        assertTrue(ctx.canLoad("org.demo.Dep"))
    }

    @Test
    fun `a probe sees the plugin's classes and melnovia's`() {
        val ctx = plugin("probed", mapOf("demo.Local" to "package demo; public class Local {}"))
        ScopedContext.runWith(ctx) {
            val env = RuntimeEnvDependency()
            // The probe is expected to accept the plugin's own class, the same name prefixed with
            // !, and a melnovia core class, and to reject an unknown name.
            assertTrue(env.test("demo.Local") && env.test("!demo.Local") && env.test("melnovia.common.MelnoVia"))
            assertFalse(env.test("demo.Missing"))
        }
        // Outside any context the plugin's classes are not visible to the probe.
        assertFalse(RuntimeEnvDependency().test("demo.Local"))
    }

    @Test
    fun `a plugin's own env wins over its parent's`() {
        val parent = plugin("parent", library = File(dir, "parent-libs"))
        // The child's env sets only library, and its loader has the parent's loader as parent.
        val child = pluginContext(writeJar(File(dir, "child.jar"), resources = env("library=${libs.path}")), parent)
        // repo-local is defined only in the parent's env, so the child is expected to take the
        // repository from the parent. Its own library setting decides where files go.
        ScopedContext.runWith(child) { RuntimeEnvDependency().loadDependency("org.demo:lib:1.0", "local") }
        assertTrue(File(libs, "org/demo/lib/1.0/lib-1.0.jar").isFile)
        assertFalse(File(dir, "parent-libs").exists())
    }
}
