/*
 * Turns dependency declarations into jars on a class loader. Annotations on a class, or direct
 * calls, go through loadDependencyInternal, which resolves a repository from the environment
 * Properties, fetches one artifact or its full closure, and hands each jar to injectInternal. Disk
 * shortcuts skip the repository client when possible: sha1 sidecars for single jars and stamped
 * closure caches next to the pom. Relocated copies are built through a relocator found by
 * reflection. The companion object holds process-wide caches of clients, env Properties, canonical
 * paths and per-loader injected IDs, all of which outlive any single call.
 */
package melnovia.common.env

import java.io.File
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.net.URLClassLoader
import java.nio.charset.StandardCharsets
import java.util.Properties
import java.util.UUID

import melnovia.boot.ClassLoaderBridge
import melnovia.boot.ClassLoaderRegistry
import melnovia.boot.Environment
import melnovia.boot.MavenRepository
import melnovia.common.MelnoVia
import melnovia.common.runtime.MissingPluginContextException
import melnovia.common.runtime.ScopedContext
import melnovia.library.reflex.ReflexClass
import melnovia.loader.RuntimeLayers

/**
 * Dependency resolution, download, relocation and injection for the current
 * [melnovia.common.runtime.PluginContext.pluginClassLoader]. Library directory and
 * repository aliases (`repo-*`) are read from the current environment [Properties].
 */
class RuntimeEnvDependency {

    /**
     * Collects declarations from both annotations: the single RuntimeDependency first, then each
     * entry of RuntimeDependencies' value list in order. A class with neither annotation yields an
     * empty list.
     */
    fun getDependency(clazz: ReflexClass): List<ParsedDependency> {
        val dependencies = ArrayList<ParsedDependency>()
        clazz.getAnnotationIfPresent(RuntimeDependency::class.java)?.let {
            dependencies.add(ParsedDependency(it.properties()))
        }
        clazz.getAnnotationIfPresent(RuntimeDependencies::class.java)?.let {
            it.mapList("value").forEach { v -> dependencies.add(ParsedDependency(v)) }
        }
        return dependencies
    }

    /**
     * Resolves and injects every [RuntimeDependency]/[RuntimeDependencies] found on [clazz].
     *
     * @return the number of dependency declarations processed for this class.
     */
    fun loadDependency(clazz: ReflexClass): Int {
        // Library directory and shared-owner status are computed once and used for every
        // declaration of this class.
        val baseDir = defaultLibraryDir()
        val sharedOwner = isSharedCoreOwner(clazz)
        val parsed = getDependency(clazz)
        var firstFailure: Throwable? = null
        for (p in parsed) {
            // A declaration is skipped only when it names at least one probe class and all of them
            // are already visible, so an empty test string never skips.
            if (isAllTestsPresent(splitTests(p.test()), sharedOwner)) continue
            try {
                loadDependencyInternal(
                    url = p.value(),
                    baseDir = baseDir,
                    relocation = parseRelocations(p.relocate()),
                    repository = p.repository(),
                    ignoreOptional = p.ignoreOptional(),
                    ignoreException = p.ignoreException(),
                    transitive = p.transitive(),
                    scope = p.scopes(),
                    external = p.external(),
                    excludes = p.excludes(),
                    attachToSharedCore = sharedOwner,
                )
            } catch (ex: Throwable) {
                // Keep loading the remaining declarations and rethrow the first
                // failure afterwards, with later failures attached as suppressed.
                if (firstFailure == null) firstFailure = ex else firstFailure.addSuppressed(ex)
            }
        }
        // Skipped declarations still count in the returned size, because it is parsed.size rather
        // than the number actually loaded.
        firstFailure?.let { throw it }
        return parsed.size
    }

    /**
     * Uses the default library directory and, through the overload below, the central repository,
     * full transitive resolution and the runtime and compile scopes.
     */
    fun loadDependency(url: String) {
        loadDependency(url, defaultLibraryDir())
    }

    fun loadDependency(url: String, repository: String?) {
        loadDependency(url, defaultLibraryDir(), repository)
    }

    /**
     * Positional arguments mean: no repository alias (central), ignoreOptional true,
     * ignoreException false, transitive true, default scopes.
     */
    fun loadDependency(url: String, relocation: List<JarRelocation>) {
        loadDependency(
            url,
            defaultLibraryDir(),
            relocation,
            null,
            true,
            false,
            true,
            DEFAULT_SCOPES,
        )
    }

    /**
     * Resolves and injects one Maven coordinate.
     */
    @JvmOverloads
    fun loadDependency(url: String, transitive: Boolean, relocation: List<JarRelocation>, attachToSharedCore: Boolean = false) {
        // Unlike the class-based path, this entry point lets the caller choose shared-core
        // attachment directly, while failures always propagate because ignoreException is false.
        loadDependencyInternal(
            url,
            defaultLibraryDir(),
            relocation,
            null,
            true,
            false,
            transitive,
            DEFAULT_SCOPES,
            external = true,
            excludes = emptyList(),
            attachToSharedCore = attachToSharedCore,
        )
    }

    /**
     * Shortest public form: no relocation, transitive resolution, default scopes, and exceptions
     * propagate.
     */
    @JvmOverloads
    fun loadDependency(url: String, baseDir: File, repository: String? = null) {
        loadDependency(url, baseDir, emptyList(), repository, ignoreOptional = true, ignoreException = false, transitive = true, scope = DEFAULT_SCOPES)
    }

    /**
     * Always injects into the calling plugin's loader, since attachToSharedCore is fixed to false
     * here.
     */
    @JvmOverloads
    fun loadDependency(url: String, baseDir: File, relocation: List<JarRelocation>, repository: String?, ignoreOptional: Boolean, ignoreException: Boolean, transitive: Boolean, scope: List<DependencyScope>, external: Boolean = true, excludes: List<String> = emptyList()) {
        loadDependencyInternal(
            url,
            baseDir, relocation, repository, ignoreOptional, ignoreException, transitive, scope, external, excludes, attachToSharedCore = false,
        )
    }

    /**
     * Shared worker for every loadDependency variant: resolve repository, parse coordinate, fetch
     * or resolve, then inject each resulting jar.
     */
    private fun loadDependencyInternal(
        url: String,
        baseDir: File,
        relocation: List<JarRelocation>,
        repository: String?,
        ignoreOptional: Boolean,
        ignoreException: Boolean,
        transitive: Boolean,
        scope: List<DependencyScope>,
        external: Boolean,
        excludes: List<String>,
        attachToSharedCore: Boolean,
    ) {
        // Repository and coordinate are resolved outside the try, so a malformed coordinate throws
        // even when ignoreException is true.
        val resolvedRepository = resolveRepository(repository)
        val artifact = parseCoordinate(url)
        try {
            val client = client(baseDir, resolvedRepository)
            // Transitive mode returns the whole resolved closure; otherwise exactly one jar, the
            // artifact itself, is injected.
            val files = if (transitive) {
                // The LinkedHashSet copy keeps caller order and drops duplicate exclusions before
                // they reach the client and the cache key.
                val set = if (excludes.isEmpty()) emptySet<String>() else LinkedHashSet(excludes)
                resolveWarmOrClient(client, baseDir, resolvedRepository, artifact, set)
            } else {
                listOf(fetchWarmOrClient(client, baseDir, artifact))
            }
            // baseDir is passed along so fastCanonicalPath can canonicalise these jars by joining
            // onto the library root.
            files.forEach { injectInternal(it, baseDir, relocation, external, attachToSharedCore) }
        } catch (ex: Throwable) {
            // With ignoreException the failure is logged with the original coordinate and the
            // message, and no jar from this declaration is injected.
            if (!ignoreException) throw ex
            MelnoVia.warning("Skipping optional dependency {0}: {1}", url, ex.message)
        }
    }

    /**
     * Returns a jar path for a single artifact, preferring the copy already on disk.
     */
    private fun fetchWarmOrClient(client: MavenRepository, baseDir: File, artifact: MavenRepository.Artifact): File {
        // Snapshots always go to the client because their content can change under the same
        // version.
        if (!artifact.version.endsWith("-SNAPSHOT")) {
            // A non-snapshot jar with a plausible sha1 sidecar is reused
            // without asking the repository client.
            val local = File(baseDir, artifact.path())
            val sidecar = File("${local.path}.sha1")
            // The sidecar must be 1 to 256 bytes; its content is not compared against the jar
            // here, only its presence and size.
            if (local.isFile && local.length() > 0L && sidecar.isFile && sidecar.length() in 1..256) {
                return local
            }
        }
        return client.fetch(artifact)
    }

    /**
     * Returns the transitive closure for a release artifact, reusing a cached file list when the
     * pom on disk is unchanged.
     */
    private fun resolveWarmOrClient(
        client: MavenRepository,
        baseDir: File,
        repo: String,
        artifact: MavenRepository.Artifact,
        excludes: Set<String>,
    ): Collection<File> {
        // Snapshots bypass the closure cache entirely, so they are neither read from nor written
        // to it.
        if (artifact.version.endsWith("-SNAPSHOT")) return client.resolve(listOf(artifact), excludes).values
        val pomFile = File(baseDir, artifact.withExt("pom").path())
        val cacheFile = resolveCacheFile(pomFile, repo, excludes)
        if (pomFile.isFile && pomFile.length() > 0L && cacheFile.isFile) {
            // The stamp is "length:lastModified" of the pom, e.g. "2048:12345"; any change to
            // either value invalidates the cache.
            val stamp = "${pomFile.length()}:${pomFile.lastModified()}"
            readResolveCache(baseDir, cacheFile, stamp)?.let { return it }
        }
        val resolved = client.resolve(listOf(artifact), excludes).values
        // The cache is only written when the pom exists after resolving, because the stamp is
        // derived from it.
        if (pomFile.isFile && pomFile.length() > 0L) {
            writeResolveCache(baseDir, cacheFile, "${pomFile.length()}:${pomFile.lastModified()}", resolved)
        }
        return resolved
    }

    /**
     * The cache name depends on repository and exclusions, so different settings for the same pom
     * keep separate caches. Exclusions are sorted first, so {b, a} and {a, b} both hash
     * "repo|a,b", giving e.g. "lib-1.0.pom.tbrel-" plus 10 hex characters.
     */
    private fun resolveCacheFile(pomFile: File, repo: String, excludes: Set<String>): File {
        val digest = MavenRepository.Artifact.sha1(
            "$repo|${excludes.sorted().joinToString(",")}".toByteArray(StandardCharsets.UTF_8)
        ).substring(0, 10)
        return File(pomFile.parentFile, "${pomFile.name}.tbrel-$digest")
    }

    /**
     * Reads a closure expressed as base-relative UTF-8 paths after validating the
     * stamp. Blank lines are skipped; a missing or empty artifact makes the cache a miss.
     */
    private fun readResolveCache(baseDir: File, cacheFile: File, expectedStamp: String): List<File>? = try {
        // First line is the stamp; every following non-blank line is a path relative to baseDir.
        val lines = cacheFile.readLines(StandardCharsets.UTF_8)
        if (lines.isEmpty() || lines[0] != expectedStamp) return null
        lines.subList(1, lines.size).mapNotNull { line ->
            val relative = line.trim()
            if (relative.isEmpty()) return@mapNotNull null
            val file = File(baseDir, relative)
            // This return leaves readResolveCache itself, not just the lambda, so one missing or
            // empty jar turns the whole cache into a miss and forces a fresh resolve.
            if (!file.isFile || file.length() <= 0L) return null
            file
        }
    } catch (_: Throwable) {
        // Any read error, including a missing or unreadable file, is also treated as a miss.
        null
    }

    /** Stores the resolved closure as a cache. A failure here merely forces the next resolve to repeat. */
    private fun writeResolveCache(baseDir: File, cacheFile: File, stamp: String, files: Collection<File>) {
        try {
            // Paths are written relative to the normalized absolute base with forward slashes, so
            // the cache reads back the same on any platform.
            val base = baseDir.toPath().toAbsolutePath().normalize()
            val body = buildString {
                append(stamp).append('\n')
                files.forEach { file ->
                    val path = file.toPath().toAbsolutePath().normalize()
                    if (!path.startsWith(base)) return
                    append(base.relativize(path).toString().replace('\\', '/')).append('\n')
                }
            }
            // Writing to a uniquely named .part file and then moving it atomically means readers
            // never see a half-written cache, even with concurrent writers.
            val temp = File(cacheFile.parentFile, "${cacheFile.name}.${UUID.randomUUID()}.part")
            try {
                temp.writeText(body, StandardCharsets.UTF_8)
                MavenRepository.Artifact.atomicMove(temp, cacheFile)
            } finally {
                // Removes the temporary file when the move did not consume it, e.g. after a write
                // error.
                if (temp.exists()) temp.delete()
            }
        } catch (_: Throwable) {}
    }

    /**
     * Returns the environment Properties for the current plugin context, falling back to the
     * global environment when there is no context or no plugin loader.
     */
    internal fun currentEnv(): Properties {
        val ctx = ScopedContext.currentOrNull() ?: return Environment.current()
        val cl = ctx.pluginClassLoader ?: return Environment.current()
        // Cache the resolved Properties per plugin class loader; resolveEnv
        // only runs on a miss.
        return synchronized(ENV_CACHE) {
            // getOrPut runs inside the synchronized block, so resolveEnv runs at most once per
            // loader even when called concurrently.
            ENV_CACHE.getOrPut(cl) { resolveEnv(ctx) }
        }
    }

    /**
     * Walks from the given context up through its parents and returns the env of the first loader
     * that ships META-INF/melnovia/env.properties.
     */
    private fun resolveEnv(ctx: melnovia.common.runtime.PluginContext): Properties {
        // Use the env of the nearest context whose loader ships its own env file.
        var cursor: melnovia.common.runtime.PluginContext? = ctx
        while (cursor != null) {
            val loader = cursor.pluginClassLoader
            if (loader != null && loader.getResource(Environment.ENV_PATH) != null) {
                return Environment.load(loader)
            }
            cursor = cursor.parent
        }
        // When no loader in the chain ships that file, the global env is copied and then overlaid
        // by whatever Environment.load yields for the starting loader, so its keys win on
        // conflict.
        return Properties().apply {
            putAll(Environment.current())
            putAll(Environment.load(ctx.pluginClassLoader))
        }
    }

    /**
     * The library directory comes from the current env, so different plugins can resolve into
     * different directories.
     */
    private fun defaultLibraryDir(): File {
        return File(Environment.fileLibs(currentEnv()))
    }

    /**
     * A null or empty name selects the central repository. Otherwise "foo" is looked up as
     * property "repo-foo", and the raw string itself is used when that key is absent.
     */
    private fun resolveRepository(repository: String?): String {
        val env = currentEnv()
        if (repository.isNullOrEmpty()) return Environment.repoCentral(env)
        return env.getProperty("repo-$repository", repository)
    }

    /**
     * Returns whether every probe class is present. An empty probe list never
     * counts as present.
     */
    private fun isAllTestsPresent(tests: List<String>, sharedOwner: Boolean): Boolean =
        tests.isNotEmpty() && tests.all { test(it, sharedOwner) }

    /**
     * Single-argument form for callers outside the shared core; it checks the current plugin's
     * loader first.
     */
    fun test(path: String): Boolean {
        return test(path, false)
    }

    /**
     * Checks whether the class named by [path] (a leading `!` is ignored) is visible:
     * to MelnoVia's own loader for a shared owner, otherwise to the current plugin's
     * loader, falling back to MelnoVia's loader.
     */
    fun test(path: String, sharedOwner: Boolean): Boolean {
        // "!com.x.Y" and "com.x.Y" probe the same class; a bare "!" or empty string is never
        // present.
        val cls = path.removePrefix("!")
        if (cls.isEmpty()) return false
        val cl: ClassLoader = if (sharedOwner) {
            MelnoVia::class.java.classLoader
        } else {
            ScopedContext.currentOrNull()?.pluginClassLoader ?: MelnoVia::class.java.classLoader
        }
        // A resource lookup is tried first: "a.b.C" becomes "a/b/C.class". This finds the class
        // without defining it.
        val res = cls.replace('.', '/') + ".class"
        if (cl.getResource(res) != null) return true
        // A shared owner on a URLClassLoader only accepts classes found as resources.
        if (sharedOwner && cl is URLClassLoader) return false
        // initialize=false loads the class without running its static initializers; only
        // ClassNotFoundException is mapped to false.
        return try { Class.forName(cls, false, cl); true } catch (_: ClassNotFoundException) { false }
    }

    companion object {

        /**
         * Runtime and compile scopes are used by every overload that does not take an explicit
         * scope list.
         */
        private val DEFAULT_SCOPES = listOf(DependencyScope.RUNTIME, DependencyScope.COMPILE)
        private const val JAR_RELOCATOR_CLASS = "melnovia.loader.relocate.JarRelocator"
        private const val LOADER_CLASS = "melnovia.loader.RuntimeLoader"
        /**
         * Holder name used when borrowing the runtime loader from ClassLoaderRegistry during
         * relocation.
         */
        private const val RELOC_HOLDER = "melnovia:runtime-env-relocate"

        /**
         * One repository client per "absoluteBaseDir|repository" key, shared by all callers in the
         * process.
         */
        private val CLIENTS = java.util.concurrent.ConcurrentHashMap<String, MavenRepository>()

        /** Per-classloader install set so a single URL is appended at most once. */
        private val INJECTED = java.util.WeakHashMap<ClassLoader, MutableSet<String>>()

        /**
         * Plugin-classloader -> resolved env Properties. Keyed weakly so
         * Properties of a discarded plugin loader can be reclaimed.
         */
        private val ENV_CACHE = java.util.Collections.synchronizedMap(
            java.util.WeakHashMap<ClassLoader, Properties>()
        )
        // Absolute path -> canonical path cache. It is only a path-to-path
        // cache and never implies that the file exists.
        private val CANONICAL_PATHS = java.util.concurrent.ConcurrentHashMap<String, String>()

        // Normalized base directory -> canonical path. Files under a base
        // directory are canonicalised by joining onto it lexically.
        private val BASE_CANONICAL_PATHS = java.util.concurrent.ConcurrentHashMap<String, String>()

        /**
         * Returns a canonical path for file, avoiding filesystem canonicalisation for files under
         * baseDir.
         */
        private fun fastCanonicalPath(file: File, baseDir: File?): String {
            val absolute = file.absolutePath
            // A previously computed answer always wins, even one computed with a different base.
            CANONICAL_PATHS[absolute]?.let { return it }
            if (baseDir != null) {
                val base = baseDir.toPath().toAbsolutePath().normalize().toString()
                val target = file.toPath().toAbsolutePath().normalize().toString()
                val prefix = if (base.endsWith(File.separator)) base else base + File.separator
                // Only files lexically under the base take the shortcut. For example, base /libs
                // canonicalising to /data/libs turns /libs/a/b.jar into /data/libs/a/b.jar without
                // resolving the a/ subdirectory.
                if (target.startsWith(prefix)) {
                    // The base is canonicalised once per normalized base string and reused for
                    // every file below it.
                    val canonicalBase = BASE_CANONICAL_PATHS.computeIfAbsent(base) { baseDir.canonicalPath }
                    val canonicalPrefix = if (canonicalBase.endsWith(File.separator)) {
                        canonicalBase
                    } else {
                        canonicalBase + File.separator
                    }
                    val canonical = canonicalPrefix + target.substring(prefix.length)
                    // putIfAbsent keeps whichever value a concurrent caller stored first.
                    CANONICAL_PATHS.putIfAbsent(absolute, canonical)
                    return canonical
                }
            }
            // Files outside the base, or calls without a base, fall back to File.canonicalPath,
            // cached by absolute path.
            return CANONICAL_PATHS.computeIfAbsent(absolute) { file.canonicalPath }
        }

        /** Resolves a Maven-style coordinate string into [MavenRepository.Artifact]. */
        @JvmStatic
        fun parseCoordinate(raw: String): MavenRepository.Artifact =
            MavenRepository.Artifact.parseCompat(raw)

        /** Returns the cached repository client for a base directory and repository. */
        @JvmStatic
        fun client(baseDir: File, repo: String): MavenRepository {
            // The base directory is made absolute, so relative and absolute spellings of one
            // directory share a client.
            val key = "${baseDir.absolutePath}|$repo"
            return CLIENTS.computeIfAbsent(key) {
                MavenRepository(baseDir, listOf(repo), Environment.downloadReadTimeoutMs())
            }
        }

        /**
         * Appends [file] to the calling plugin's class loader.
         */
        @JvmStatic
        fun inject(file: File, relocation: List<JarRelocation>?, external: Boolean): ClassLoader? {
            // Never targets the shared core; the caller must be inside a plugin context with a
            // plugin loader.
            return inject(file, relocation, external, attachToSharedCore = false)
        }

        /**
         * Injects a dependency into MelnoVia's own loader when [attachToSharedCore] is set
         * and that loader is a [URLClassLoader], otherwise into the calling plugin's loader.
         */
        @JvmStatic
        fun inject(file: File, relocation: List<JarRelocation>?, external: Boolean, attachToSharedCore: Boolean): ClassLoader? {
            // Passing a null baseDir makes fastCanonicalPath use the full canonical-path fallback.
            return injectInternal(file, null, relocation, external, attachToSharedCore)
        }

        /**
         * Returns the loader the jar was appended to, or null when the same file with the same
         * relocation was already appended to that loader.
         */
        private fun injectInternal(
            file: File,
            baseDir: File?,
            relocation: List<JarRelocation>?,
            external: Boolean,
            attachToSharedCore: Boolean,
        ): ClassLoader? {
            // The shared core is used only when requested and MelnoVia's own loader can take new
            // URLs; otherwise the current plugin's loader is required.
            val targetLoader: ClassLoader = if (attachToSharedCore &&
                MelnoVia::class.java.classLoader is URLClassLoader
            ) {
                MelnoVia::class.java.classLoader
            } else {
                val owner = ScopedContext.currentOrNull() ?: throw MissingPluginContextException("RuntimeEnvDependency.inject")
                owner.pluginClassLoader ?: throw IllegalStateException(
                    "PluginContext '${owner.pluginId}' has no pluginClassLoader; refusing to inject dependency into CoreLayer."
                )
            }

            val canonicalTarget = fastCanonicalPath(file, baseDir)
            // The ID combines canonical path and relocation rules, so the same jar with different
            // relocations counts as a separate injection.
            val registrationId = "$canonicalTarget:${relocationKey(relocation)}"

            synchronized(INJECTED) {
                // This early check, under the lock, avoids relocating a jar that is already known
                // to be injected.
                if (INJECTED[targetLoader]?.contains(registrationId) == true) return null
            }

            // Relocation runs outside the lock, so two racing callers may both build the relocated
            // copy, but relocateJar caches it under a deterministic name.
            val finalFile = if (relocation.isNullOrEmpty()) file else relocateJar(file, relocation)
            if (targetLoader is URLClassLoader) {
                // Check again under the lock so a concurrent duplicate is
                // appended only once.
                return synchronized(INJECTED) {
                    val ids = INJECTED.getOrPut(targetLoader) { HashSet() }
                    if (ids.contains(registrationId)) return@synchronized null
                    ClassLoaderBridge.addUrl(targetLoader, finalFile.toURI().toURL())
                    // Relocated prefixes are registered with RuntimeLayers only for shared-core
                    // injections.
                    if (attachToSharedCore && !relocation.isNullOrEmpty()) {
                        relocation.forEach { RuntimeLayers.registerCoreRelocatedPrefix(it.relocatedPattern) }
                    }
                    // The ID is recorded only after addUrl returns, so a failed append can be
                    // retried.
                    ids.add(registrationId)
                    targetLoader
                }
            }
            // Reached only when the target loader is not a URLClassLoader; nothing has been
            // recorded in INJECTED by then.
            throw IllegalStateException("Cannot dynamically append JAR to non-URLClassLoader: ${targetLoader.javaClass.name}")
        }

        /**
         * Returns a relocated copy of [file], cached next to it under a name derived from
         * the source digest and the relocation pairs.
         */
        @JvmStatic
        fun relocateJar(file: File, relocation: List<JarRelocation>): File {
            // Each rule becomes two entries, pattern then relocated pattern, e.g. [a.b, x.a.b].
            val pairs = relocation.flatMap { listOf(it.pattern, it.relocatedPattern) }
            val sourceDigest = readDigestOrCompute(file)
            // The cache key covers file name, source digest, the fixed "dep-mr1" tag and the
            // pairs, so changing any of them produces a new output file.
            val keyDigest = MavenRepository.Artifact.sha1(
                ("${file.name}|$sourceDigest|dep-mr1|${pairs.joinToString("|")}").toByteArray(StandardCharsets.UTF_8)
            ).substring(0, 12)
            // For "lib-1.0.jar" the output is "lib-1.0-" plus 12 hex characters plus ".jar"; a
            // name without a dot keeps the whole name before the suffix.
            val outFile = File(file.parentFile, "${file.name.substringBeforeLast('.', file.name)}-$keyDigest.jar")
            // An existing non-empty output is reused without checking its content.
            if (outFile.isFile && outFile.length() > 0L) return outFile

            // Relocation writes to a unique temporary file and is moved into place only on
            // success, so a failed run never leaves a partial jar under the final name.
            val temp = File(file.parentFile, "${outFile.name}.${UUID.randomUUID()}.part")
            try {
                invokeRelocate(file, temp, pairs)
                MavenRepository.Artifact.atomicMove(temp, outFile)
            } finally {
                if (temp.exists()) temp.delete()
            }
            return outFile
        }

        /**
         * Uses the trimmed sha1 sidecar when it is 1 to 256 bytes and non-blank; otherwise hashes
         * the jar itself.
         */
        private fun readDigestOrCompute(file: File): String {
            val sidecar = File("${file.path}.sha1")
            if (sidecar.isFile && sidecar.length() in 1..256) {
                runCatching { sidecar.readText(StandardCharsets.UTF_8).trim() }
                    .getOrNull()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { return it }
            }
            return MavenRepository.Artifact.sha1(file)
        }

        /**
         * Empties the client, injection, env and canonical-path caches, so later loads resolve and
         * inject again from scratch.
         */
        @JvmStatic
        fun clearCacheForTesting() {
            CLIENTS.clear()
            synchronized(INJECTED) { INJECTED.clear() }
            ENV_CACHE.clear()
            CANONICAL_PATHS.clear()
            BASE_CANONICAL_PATHS.clear()
        }

        /** A MelnoVia class owns the shared core when MelnoVia itself was loaded by a [URLClassLoader]. */
        private fun isSharedCoreOwner(clazz: ReflexClass): Boolean =
            clazz.name?.startsWith("melnovia.") == true &&
                MelnoVia::class.java.classLoader is URLClassLoader

        /**
         * Two strategies in order: a relocator class visible to this class's loader or the thread
         * context loader, then the runtime loader class found through the registry entry for this
         * class's loader.
         */
        private fun invokeRelocate(rawJar: File, outJar: File, prefixPairs: List<String>) {
            // Prefer a relocator visible to this class or the thread context
            // loader; otherwise use the runtime loader registered for this loader.
            tryLoadClass(
                JAR_RELOCATOR_CLASS,
                RuntimeEnvDependency::class.java.classLoader,
                Thread.currentThread().contextClassLoader
            )?.let { relocator ->
                try {
                    // A LinkageError from the first relocator falls through to the registry route;
                    // other failures propagate.
                    return relocator.invokeStaticRelocate("relocatePrefixPairs", rawJar, outJar, prefixPairs)
                } catch (_: LinkageError) {
                    // Fall back to the registered runtime loader.
                }
            }
            val loaderId = RuntimeLayers.loaderIdOf(RuntimeEnvDependency::class.java.classLoader)
            if (loaderId != null) {
                // use releases the registry holder after the call, including when relocation
                // throws.
                ClassLoaderRegistry.acquireExisting(loaderId, RELOC_HOLDER)?.use { holder ->
                    tryLoadClass(LOADER_CLASS, holder.loader())?.let { loaderClass ->
                        loaderClass.invokeStaticRelocate("relocate", rawJar, outJar, prefixPairs)
                        return
                    }
                }
            }
            // Reached when neither relocator class could be loaded; loaderId may be null in the
            // message.
            throw IOException("No ASM 9 relocation engine available ($JAR_RELOCATOR_CLASS or $LOADER_CLASS of loader $loaderId)")
        }

        /**
         * Calls a static method taking (File, File, List) on this class.
         */
        private fun Class<*>.invokeStaticRelocate(method: String, rawJar: File, outJar: File, prefixPairs: List<String>) {
            try {
                getMethod(method, File::class.java, File::class.java, List::class.java)
                    .invoke(null, rawJar, outJar, prefixPairs)
            } catch (ex: InvocationTargetException) {
                // IOException and RuntimeException from the target are rethrown unwrapped; any
                // other cause is wrapped in IOException naming the jar.
                when (val cause = ex.cause) {
                    is IOException -> throw cause
                    is RuntimeException -> throw cause
                    else -> throw IOException("Failed to relocate ${rawJar.name}", cause)
                }
            } catch (ex: ReflectiveOperationException) {
                // Lookup and access failures, such as a missing method, are reported as
                // IOException.
                throw IOException("Failed to invoke $name#$method", ex)
            }
        }

        /**
         * Tries each non-null loader in order and returns the first class found, initializing it;
         * returns null when all fail.
         */
        private fun tryLoadClass(name: String, vararg loaders: ClassLoader?): Class<*>? {
            // Any failure with one loader moves on to the next supplied loader.
            for (loader in loaders) {
                if (loader == null) continue
                try {
                    return Class.forName(name, true, loader)
                } catch (_: Throwable) {}
            }
            return null
        }

        /**
         * For one rule a.b to x.a.b this gives "a.b>x.a.b;"; no rules give an empty key.
         */
        private fun relocationKey(relocation: List<JarRelocation>?): String {
            if (relocation.isNullOrEmpty()) return ""
            return relocation.joinToString(separator = ";", postfix = ";") { "${it.pattern}>${it.relocatedPattern}" }
        }

        /**
         * Turns a flat list into rules from consecutive pairs: ["!a.b", "!x.a.b"] becomes
         * JarRelocation("a.b", "x.a.b").
         */
        private fun parseRelocations(pairs: List<String>): List<JarRelocation> {
            if (pairs.isEmpty()) return emptyList()
            // An odd count cannot form complete pairs and is rejected before any rule is built.
            if (pairs.size % 2 != 0) {
                throw IllegalStateException("invalid relocate format")
            }
            return buildList(pairs.size / 2) {
                var index = 0
                while (index + 1 < pairs.size) {
                    add(
                        JarRelocation(
                            pairs[index].removePrefix("!"),
                            pairs[index + 1].removePrefix("!"),
                        )
                    )
                    index += 2
                }
            }
        }

        /**
         * Splits a comma-separated probe list, trimming entries and dropping empty ones: " a, ,b "
         * becomes [a, b]; null or blank input yields none.
         */
        private fun splitTests(raw: String?): List<String> {
            if (raw.isNullOrBlank()) return emptyList()
            return raw.split(',')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
        }
    }
}
