package melnovia

import java.io.File
import java.net.URLClassLoader
import java.util.concurrent.CopyOnWriteArrayList
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import javax.tools.ToolProvider
import melnovia.common.MelnoVia
import melnovia.common.runtime.PluginContext

/** What plugin code compiled by a test reports back; visible to it through melnovia's loader. */
object Events {
    @JvmField
    val list = CopyOnWriteArrayList<String>()
}

/**
 * Compiles Java sources (by class name) against melnovia and the tests, and writes them with
 * [resources] (by path) into [jar]. Plugins are compiled at test time so that their classes are
 * only seen through their own loader, as in real use.
 */
fun writeJar(jar: File, sources: Map<String, String> = emptyMap(), resources: Map<String, String> = emptyMap(), classpath: List<File> = emptyList()): File {
    val out = File(jar.parentFile, jar.name + ".classes").apply { mkdirs() }
    if (sources.isNotEmpty()) {
        val files = sources.map { (name, code) ->
            File(out, "src/" + name.replace('.', '/') + ".java").apply { parentFile.mkdirs(); writeText(code) }
        }
        val cp = (listOf(MelnoVia::class.java, Events::class.java, Unit::class.java)
            .map { File(it.protectionDomain.codeSource.location.toURI()) } + classpath)
            .joinToString(File.pathSeparator)
        val javac = ToolProvider.getSystemJavaCompiler()
        val rc = javac.run(null, null, null, "-d", File(out, "bin").path, "-cp", cp, *files.map { it.path }.toTypedArray())
        check(rc == 0) { "javac failed" }
    }
    JarOutputStream(jar.outputStream()).use { zip ->
        File(out, "bin").walkTopDown().filter { it.isFile }.forEach { file ->
            zip.putNextEntry(JarEntry(file.relativeTo(File(out, "bin")).invariantSeparatorsPath))
            zip.write(file.readBytes())
        }
        resources.forEach { (path, text) -> zip.putNextEntry(JarEntry(path)); zip.write(text.toByteArray()) }
    }
    return jar
}

/** A plugin context for [jar] the way the example host makes one. */
fun pluginContext(jar: File, parent: PluginContext? = null): PluginContext {
    val loader = URLClassLoader(arrayOf(jar.toURI().toURL()), parent?.pluginClassLoader ?: MelnoVia::class.java.classLoader)
    return PluginContext(jar.nameWithoutExtension, loader, parent, jarFile = jar)
}

/** Puts `group:artifact:version` into the file: repository at [repo], with its pom body. */
fun publish(repo: File, coordinate: String, pomBody: String, jar: File? = null) {
    val (group, artifact, version) = coordinate.split(':')
    val dir = File(repo, "${group.replace('.', '/')}/$artifact/$version").apply { mkdirs() }
    File(dir, "$artifact-$version.pom").writeText(
        "<project><groupId>$group</groupId><artifactId>$artifact</artifactId><version>$version</version>$pomBody</project>"
    )
    jar?.copyTo(File(dir, "$artifact-$version.jar"), overwrite = true)
}
