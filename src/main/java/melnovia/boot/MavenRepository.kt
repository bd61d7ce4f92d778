/*
 * A small Maven repository client for http(s) and file: repositories. fetch downloads one file
 * into the library folder with a .sha1 sidecar; resolve walks poms breadth-first, nearest
 * declaration first, taking versions and properties through each pom's parent chain.
 */
package melnovia.boot

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.URL
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * baseDir is the local library folder, repositories are base URLs tried in list order, and
 * readTimeoutMs serves as both the connect and the read timeout of each download.
 */
class MavenRepository(val baseDir: File, val repositories: List<String>, val readTimeoutMs: Int) {

    /**
     * Equality covers all five fields, so the same coordinate as jar and as pom are different
     * keys; withExt maps both to one pom key.
     */
    data class Artifact(
        val groupId: String,
        val artifactId: String,
        val version: String,
        val classifier: String? = null,
        val extension: String = "jar",
    ) {
        fun path(): String {
            val suffix = if (classifier.isNullOrEmpty()) "" else "-$classifier"
            // For example org.example:lib:1.0 with classifier sources gives
            // org/example/lib/1.0/lib-1.0-sources.jar; a null or empty classifier adds no suffix.
            return "${groupId.replace('.', '/')}/$artifactId/$version/$artifactId-$version$suffix.$extension"
        }

        /**
         * Drops the classifier, so a classified jar and its plain jar share one pom.
         */
        fun withExt(ext: String): Artifact = copy(classifier = null, extension = ext)

        /**
         * Leaves out the extension, so a jar and its pom print alike.
         */
        override fun toString(): String = "$groupId:$artifactId:$version" + (classifier?.let { ":$it" } ?: "")

        companion object {
            /** `group:artifact:version[:classifier]`; a leading `!` is dropped. */
            @JvmStatic
            fun parseCompat(raw: String): Artifact {
                // a:b:1.0:natives splits into four parts with classifier natives; two or five
                // parts, or a blank part as in a::1.0, fail require with IllegalArgumentException.
                val parts = raw.removePrefix("!").split(':')
                require(parts.size in 3..4 && parts.none(String::isBlank)) { "Malformed Maven coordinate: $raw" }
                return Artifact(parts[0], parts[1], parts[2], parts.getOrNull(3))
            }

            // Lowercase hex with two digits per byte, forty characters for SHA-1, the form written
            // to the .sha1 sidecar.
            @JvmStatic
            fun sha1(bytes: ByteArray): String =
                MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }

            // Reads the whole file into memory before hashing.
            @JvmStatic
            fun sha1(file: File): String = sha1(file.readBytes())

            @JvmStatic
            fun atomicMove(from: File, to: File) {
                try {
                    // Replaces any existing target; where the filesystem can't move atomically,
                    // the catch below falls back to a plain replacing move.
                    Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                } catch (_: AtomicMoveNotSupportedException) {
                    // Only the atomic case is caught; any other IOException from the first move
                    // propagates to the caller.
                    Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING)
                }
            }
        }
    }

    /** Downloads [artifact] to `baseDir/<path>` and writes its `.sha1` sidecar. */
    fun fetch(artifact: Artifact): File {
        // Repositories are tried in list order, and the first one that serves the bytes wins.
        val target = File(baseDir, artifact.path())
        var missing: String? = null
        for (repository in repositories) {
            // trimEnd keeps a repository URL ending in / from producing a double slash.
            val url = "${repository.trimEnd('/')}/${artifact.path()}"
            // Only a missing file moves on to the next repository, with missing keeping the first
            // URL that lacked it for the error; any other IOException, such as a timeout, ends the
            // fetch at once.
            val bytes = try {
                URL(url).openConnection().apply {
                    connectTimeout = readTimeoutMs
                    readTimeout = readTimeoutMs
                }.getInputStream().use { it.readBytes() }
            } catch (_: FileNotFoundException) {
                missing = missing ?: url
                continue
            }
            target.parentFile.mkdirs()
            write(target, bytes)
            // obtain treats the pair as present only when both files exist, so writing the sidecar
            // last means an interruption between the two leads to a fresh download.
            write(File("${target.path}.sha1"), Artifact.sha1(bytes).toByteArray())
            return target
        }
        // With an empty repository list, missing stays null and the message shows the empty list.
        throw IOException("Artifact $artifact not found at ${missing ?: repositories}")
    }

    private fun write(target: File, bytes: ByteArray) {
        // A random name per write keeps two writers of one target from sharing a temp file.
        val temp = File(target.parentFile, "${target.name}.${UUID.randomUUID()}.part")
        try {
            temp.writeBytes(bytes)
            Artifact.atomicMove(temp, target)
        } finally {
            // After a successful move the temp file is gone, so this only deletes it when writing
            // or moving failed.
            if (temp.exists()) temp.delete()
        }
    }

    /** A release file already downloaded is used as it is. */
    private fun obtain(artifact: Artifact): File {
        val local = File(baseDir, artifact.path())
        // Snapshot versions are fetched again on every call; a release counts as present only when
        // both its file and its .sha1 exist.
        val fresh = !artifact.version.endsWith("-SNAPSHOT") && local.isFile && File("${local.path}.sha1").isFile
        return if (fresh) local else fetch(artifact)
    }

    /**
     * Each artifact and its transitive compile and runtime dependencies, in order, without
     * optional ones and without those excluded by a pom or by [excludes] (`groupId:artifactId`).
     */
    fun resolve(artifacts: List<Artifact>, excludes: Set<String>): Map<Artifact, File> {
        // LinkedHashMap keeps breadth-first discovery order, roots first.
        val out = LinkedHashMap<Artifact, File>()
        val seen = HashSet<String>()
        // Each queue entry carries the exclusions gathered along its own path, so an exclusion
        // applies only below the dependency that declared it; roots start with excludes.
        val queue = ArrayDeque(artifacts.map { it to excludes })
        while (queue.isNotEmpty()) {
            val (artifact, excluded) = queue.removeFirst()
            // Nearest first: a groupId:artifactId already taken keeps its version.
            if (!seen.add("${artifact.groupId}:${artifact.artifactId}")) continue
            // Each artifact is fetched with its own classifier and extension, while pomOf looks up
            // its pom without the classifier.
            out[artifact] = obtain(artifact)
            val pom = pomOf(artifact)
            for (dep in pom.dependencies) {
                // A dependency marked optional, or with scope test or provided, is dropped before
                // any version lookup; scope defaults to compile when the pom omits it.
                if (dep.optional || dep.scope !in TRANSITIVE_SCOPES || isExcluded(dep.key, excluded)) continue
                // A missing version falls back to the dependencyManagement entries folded from
                // this pom and its parents.
                val version = dep.version ?: pom.managed[dep.key]
                    ?: throw IOException("No version for ${dep.key} in the pom of $artifact")
                val coordinate = Artifact(dep.groupId, dep.artifactId, version, dep.classifier)
                // excluded + dep.exclusions builds a new set, so sibling dependencies don't share
                // each other's exclusions.
                queue.addLast(coordinate to excluded + dep.exclusions)
            }
        }
        return out
    }

    /**
     * A rule without a colon matches a whole group, and * matches any part: rule org.example:*
     * excludes org.example:lib, and rule *:lib excludes lib in any group.
     */
    private fun isExcluded(key: String, excluded: Set<String>): Boolean = excluded.any { rule ->
        val (group, artifact) = rule.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "*" } }
        (group == "*" || key.substringBefore(':') == group) && (artifact == "*" || key.substringAfter(':') == artifact)
    }

    /**
     * version is null when the pom leaves it to dependencyManagement; exclusions hold
     * groupId:artifactId strings.
     */
    private class Dependency(
        val groupId: String,
        val artifactId: String,
        val version: String?,
        val classifier: String?,
        val scope: String,
        val optional: Boolean,
        val exclusions: List<String>,
    ) {
        /**
         * The same groupId:artifactId form that excludes rules and managed versions are matched
         * against.
         */
        val key get() = "$groupId:$artifactId"
    }

    /** A pom with its parents' properties and dependency management folded in. */
    private class Pom(val properties: Map<String, String>, val managed: Map<String, String>, val dependencies: List<Dependency>)

    /**
     * Parsed poms keyed by pom coordinate for this instance's lifetime, shared by the parent
     * lookups of every artifact.
     */
    private val poms = HashMap<Artifact, Pom>()

    /**
     * The lock covers only the map read and the store, not the parse, so a pom may be parsed more
     * than once and the later store wins; parents are parsed recursively first, so child values
     * override theirs.
     */
    private fun pomOf(artifact: Artifact): Pom = synchronized(poms) { poms[artifact.withExt("pom")] } ?: run {
        val root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(obtain(artifact.withExt("pom"))).documentElement
        val parentElement = root.child("parent")
        val parent = parentElement?.let {
            // A parent element missing groupId, artifactId or version throws NullPointerException
            // through !!.
            pomOf(Artifact(it.text("groupId")!!, it.text("artifactId")!!, it.text("version")!!))
        }
        // A copy of the parent's properties, so entries set here leave the cached parent
        // untouched.
        val properties = HashMap(parent?.properties.orEmpty())
        root.child("properties")?.children()?.forEach { properties[it.tagName] = it.textContent.trim() }
        // A pom that omits groupId or version takes it from its parent element.
        val groupId = root.text("groupId") ?: parentElement?.text("groupId")
        val version = root.text("version") ?: parentElement?.text("version")
        // Both prefixes resolve, so ${project.version} and ${pom.version} give the same value.
        for (prefix in listOf("project.", "pom.")) {
            properties["${prefix}groupId"] = groupId.orEmpty()
            properties["${prefix}version"] = version.orEmpty()
            properties["${prefix}artifactId"] = root.text("artifactId").orEmpty()
            parentElement?.let { properties["${prefix}parent.version"] = it.text("version").orEmpty() }
        }
        fun resolve(value: String?): String? {
            var current = value ?: return null
            // Up to ten passes, so a chain such as a=${b}, b=1.0 resolves in two; an unknown name
            // like ${x} is left as written.
            repeat(10) { current = PROPERTY.replace(current) { m -> properties[m.groupValues[1]] ?: m.value } }
            return current
        }
        // Serves both the dependencies and the dependencyManagement sections; optional counts only
        // when its resolved text is exactly true, and a missing groupId or artifactId throws
        // through !!.
        fun dependencies(container: Element?): List<Dependency> =
            container?.child("dependencies")?.children()?.map { dep ->
                Dependency(
                    resolve(dep.text("groupId"))!!,
                    resolve(dep.text("artifactId"))!!,
                    resolve(dep.text("version")),
                    resolve(dep.text("classifier")),
                    resolve(dep.text("scope")) ?: "compile",
                    resolve(dep.text("optional")) == "true",
                    dep.child("exclusions")?.children()?.map { "${it.text("groupId")}:${it.text("artifactId")}" }.orEmpty(),
                )
            }.orEmpty()
        val managed = HashMap(parent?.managed.orEmpty())
        // Only managed entries with a version are kept, and a child's entry replaces the parent's
        // for the same key.
        dependencies(root.child("dependencyManagement")).forEach { dep -> dep.version?.let { managed[dep.key] = it } }
        Pom(properties, managed, dependencies(root)).also { synchronized(poms) { poms[artifact.withExt("pom")] = it } }
    }

    /**
     * Only element children count; text and comment nodes between tags are dropped.
     */
    private fun Element.children(): List<Element> =
        (0 until childNodes.length).mapNotNull { childNodes.item(it) as? Element }

    /**
     * Only direct children are searched, and the first with that tag wins.
     */
    private fun Element.child(name: String): Element? = children().firstOrNull { it.tagName == name }

    /**
     * Trimmed text content, or null when the child is absent.
     */
    private fun Element.text(name: String): String? = child(name)?.textContent?.trim()

    private companion object {
        // Dependencies with any other scope are not followed.
        val TRANSITIVE_SCOPES = setOf("compile", "runtime")
        // Matches ${name}, with group 1 holding the name up to the first closing brace.
        val PROPERTY = Regex("\\$\\{([^}]+)}")
    }
}
