/*
 * Resolves a plugin context's class names into ReflexClass objects by combining a core index with
 * the plugin's own index. The core index is read from the core class loader and cached
 * process-wide. Per-context state stored on the PluginContext holds the merged view, the full
 * filtered class set and a per-name accept or reject cache; indexView drops those derived caches
 * whenever either underlying index object changes. Lookups run inside a Session, which opens the
 * plugin jar and core jars on first need, reuses them across lookups, and must be closed
 * afterwards.
 */
package melnovia.common.inject

import java.io.Closeable
import java.io.InputStream
import java.net.JarURLConnection
import java.net.URLClassLoader
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.jar.JarFile

import melnovia.common.MelnoVia
import melnovia.common.io.clearPluginClassIndexCache
import melnovia.common.io.getPluginClassIndex
import melnovia.common.io.resolvePluginReflexClass
import melnovia.common.runtime.ContextKey
import melnovia.common.runtime.PluginContext
import melnovia.library.reflex.AnalyseMode
import melnovia.library.reflex.ClassAnalyser
import melnovia.library.reflex.LazyClass
import melnovia.library.reflex.ReflexClass
import melnovia.library.reflex.index.ClassIndex

/**
 * 模块索引解析入口
 *
 * 索引链路：
 *   1. core   `META-INF/melnovia/index` —— 运行期用 [ClassIndex.readAllFromClassLoader] 按当前 JVM 主版本
 *             一次性聚合 core classloader 里所有模块的 index；
 *      结果按 classloader + 各 URL `externalForm` 的 hashCode 缓存（jar 增减会自然失效）。
 *   2. plugin 由 [getPluginClassIndex] 提供，插件类通过 [PluginContext.jarFile] 解析。
 *
 * `getClassIndex` 返回 core ∪ plugin 两 section 的合并 view；要区分来源时调用 [indexView]。
 * `getClasses` / [resolveFiltered] 始终应用 [ClassFilter]。
 */
object ClassIndexResolver {

    // ========== Plugin 会话状态 ==========

    private val STATE_KEY = ContextKey.of<ContextState>("ClassIndexResolver.state")

    /**
     * Everything here is derived from indexView and is reset together when that view is replaced.
     */
    private class ContextState {
        @Volatile var indexView: ContextClassIndex? = null
        @Volatile var allClasses: Set<ReflexClass>? = null
        // Both outcomes are remembered, so a name that was once rejected is never parsed again
        // while this state lives. Replaced, not cleared, so a session of an older view keeps
        // writing into its own map.
        @Volatile var filteredCache = ConcurrentHashMap<String, Any>() // value: ReflexClass | REJECTED
    }

    /**
     * ConcurrentHashMap rejects null values, so a rejection needs a non-null identity marker; `as?
     * ReflexClass` turns it back into null on read.
     */
    private val REJECTED = Any()

    private fun stateOf(ctx: PluginContext): ContextState =
        ctx.getOrPut(STATE_KEY, ::ContextState)

    // ========== Core 索引缓存（classloader + jar URL 签名） ==========

    private class CoreIndexSnapshot(
        val loader: ClassLoader?,
        val urlSignature: Int,
        val index: ClassIndex
    )

    /**
     * Starts with a null loader, so the first coreIndex access always misses and loads. The
     * snapshot is replaced as one object, so a reader never sees a loader, signature and index
     * that don't belong together.
     */
    @Volatile
    private var coreSnapshot = CoreIndexSnapshot(null, 0, ClassIndex.EMPTY)

    /**
     * 构造一个随 [loader] URL 变化自然失效的签名（jar 增减后 hashCode 即变）
     */
    private fun computeLoaderUrlSignature(loader: ClassLoader): Int {
        // A loader that is not a URLClassLoader gets its identity hash, so its signature stays
        // fixed and its index is read once.
        val urls = (loader as? URLClassLoader)?.urLs ?: return System.identityHashCode(loader)
        // Seeds the fold with the URL count. With URLs a and b the result is (2*31 + hash(a))*31 +
        // hash(b), so adding, removing or reordering jars changes it.
        return urls.fold(urls.size) { acc, u -> acc * 31 + u.toExternalForm().hashCode() }
    }

    /**
     * 由 core classloader 全量聚合 core section 索引。结果按签名缓存（jar 集合未变即复用）。
     */
    val coreIndex: ClassIndex
        get() {
            val coreLoader = MelnoVia::class.java.classLoader
            val sig = computeLoaderUrlSignature(coreLoader)
            val current = coreSnapshot
            // Lock-free fast path for the common case where nothing changed.
            if (current.loader === coreLoader && current.urlSignature == sig) {
                return current.index
            }
            return synchronized(this) {
                // Recomputed under the lock because another thread may have replaced the snapshot
                // while this one was waiting.
                val sig2 = computeLoaderUrlSignature(coreLoader)
                val latest = coreSnapshot
                if (latest.loader === coreLoader && latest.urlSignature == sig2) {
                    latest.index
                } else {
                    val loaded = ClassIndex.readAllFromClassLoader(
                        coreLoader,
                        "META-INF/melnovia/index",
                        ClassIndex.currentJvmMajorVersion()
                    )
                    coreSnapshot = CoreIndexSnapshot(coreLoader, sig2, loaded)
                    loaded
                }
            }
        }

    // ========== 通用 API ==========

    /**
     * 把 core + plugin 合并成一个统一 view（`getClassIndex` 的语义：两 section 的并集）
     */
    fun indexView(ctx: PluginContext): ContextClassIndex {
        val core = coreIndex
        val plugin = getPluginClassIndex(ctx)
        val state = stateOf(ctx)
        val cached = state.indexView
        // The comparison is by identity, so any newly returned index object counts as a change,
        // even if its content is equal.
        if (cached != null && cached.core === core && cached.plugin === plugin) {
            return cached
        }
        val view = ContextClassIndex(core, plugin)
        state.indexView = view
        // index 变了 → 派生的所有缓存一律失效
        state.allClasses = null
        state.filteredCache = ConcurrentHashMap()
        return view
    }

    /**
     * 返回 core ∪ plugin 的合并 view
     */
    fun getClassIndex(ctx: PluginContext): ClassIndex = indexView(ctx).merged

    /**
     * 获取插件所有满足 [ClassFilter] 的 [ReflexClass]，结果按上下文缓存。
     */
    fun getClasses(ctx: PluginContext): Set<ReflexClass> {
        val view = indexView(ctx)
        val state = stateOf(ctx)
        // The cached set is read only after indexView, so an index change has already cleared it.
        state.allClasses?.let { return it }
        val resolved = LinkedHashSet<ReflexClass>()
        // Passes the view just computed, so indexView isn't evaluated again for the session.
        openSession(ctx, view, state).use { session ->
            for (name in view.allClassNames) {
                session.resolveFiltered(name)?.let { resolved.add(it) }
            }
        }
        // The LinkedHashSet keeps index order; callers get a read-only wrapper that is also what
        // later calls return.
        val frozen = Collections.unmodifiableSet(resolved)
        state.allClasses = frozen
        // A view replaced meanwhile has reset the state; the set of the old view must not outlive it.
        if (state.indexView !== view) state.allClasses = null
        return frozen
    }

    /**
     * 批量解析类名为 [ReflexClass]，已应用 [ClassFilter] 过滤。
     *
     * 用 [openSession] 作用域一致性地打开 jar，批量结束后统一关闭。
     */
    fun resolveFiltered(names: Collection<String>, ctx: PluginContext): List<ReflexClass> {
        // Avoids opening a session for empty input.
        if (names.isEmpty()) return emptyList()
        val out = ArrayList<ReflexClass>(names.size)
        openSession(ctx).use { session ->
            for (name in names) {
                session.resolveFiltered(name)?.let { out.add(it) }
            }
        }
        return out
    }

    // ========== 批量解析会话 ==========

    /**
     * 批量解析会话。复用已打开的 Jar handle，避免逐类重新打开。
     *
     * 调用方负责：用 [resolveFiltered] 解析每个类名、
     * 用 `use` 释放所有 [java.util.jar.JarFile] handle。
     */
    class Session internal constructor(
        private val ctx: PluginContext,
        private val view: ContextClassIndex,
        private val filteredCache: ConcurrentHashMap<String, Any>
    ) : Closeable {
        private val coreLoader: ClassLoader = MelnoVia::class.java.classLoader

        /**
         * Named-class finder for ASM-side dependency resolution (super-class chain etc.).
         *
         * Backed by [Class.forName] on the core loader. Used by class-level parsing.
         */
        val coreFinder: ClassAnalyser.ClassFinder = ClassAnalyser.ClassFinder { name ->
            Class.forName(name, false, coreLoader)
        }

        private var openJar: JarFile? = null

        /** 缓存 core 模块的 jar handle —— 多次访问同一个 jar 共享一个连接 */
        private val coreJars = HashMap<String, JarFile>()

        /**
         * 按名解析 [ReflexClass]，并应用 [ClassFilter.accepts] 过滤。
         *
         * 拒绝的类名再次查询返回 `null`，且不会重复走 ASM 解析。
         */
        fun resolveFiltered(className: String): ReflexClass? {
            val cached = filteredCache[className]
            if (cached != null) {
                return cached as? ReflexClass
            }
            val rc = loadReflexClass(className)
            val accepted = if (rc != null && ClassFilter.accepts(rc, ctx)) rc else null
            // If two sessions race on one name, the first stored outcome stays, though each caller
            // returns its own result.
            filteredCache.putIfAbsent(className, accepted ?: REJECTED)
            return accepted
        }

        private fun loadReflexClass(className: String): ReflexClass? {
            // The plugin index is checked first, so a name listed in both is loaded from the
            // plugin jar.
            if (className in view.plugin) {
                // 插件 jar 在首次需要时打开，之后在本会话内复用
                return resolvePluginReflexClass(className, ctx) {
                    // Yields null when the context has no jar file, and the handle is closed by
                    // close().
                    openJar ?: ctx.jarFile?.let { JarFile(it).also { jf -> openJar = jf } }
                }
            }
            // A name in neither index yields null, which resolveFiltered records as rejected.
            val entry = view.core.entryOf(className) ?: return null
            // This cache is shared by every context and is not touched by clear(), so each core
            // class is parsed at most once per process.
            return CORE_REFLEX_CACHE.computeIfAbsent(className) {
                val path = entry.jarEntryPath()
                val stream = openCoreResource(path)
                    ?: openCoreResource("${className.replace('.', '/')}.class")
                    ?: error("Indexed core class bytecode not found: $path")
                // The Class is loaded without initialization and only if the lazy reference is
                // used.
                val lc = LazyClass.of(className) { Class.forName(className, false, coreLoader) }
                stream.use { input ->
                    ReflexClass(ClassAnalyser.analyseByASM(lc, input, coreFinder), AnalyseMode.ASM_ONLY)
                }
            }
        }

        fun openCoreResource(path: String): InputStream? {
            val resource = coreLoader.getResource(path) ?: return null
            val connection = resource.openConnection()
            // With caches off, connection.jarFile returns a JarFile that the JVM does not cache,
            // so the session owns it and may close it.
            connection.useCaches = false
            if (connection is JarURLConnection) {
                val jarFileUrl = connection.jarFileURL
                // Only local jar files are kept in coreJars, keyed by jar URL; other resources are
                // read through the connection's own stream.
                if (jarFileUrl.protocol == "file") {
                    val jar = coreJars.getOrPut(jarFileUrl.toExternalForm()) { connection.jarFile }
                    val jarEntry = jar.getJarEntry(connection.entryName) ?: return null
                    return jar.getInputStream(jarEntry)
                }
            }
            return connection.inputStream
        }

        /**
         * Each close failure is swallowed, so one bad handle does not keep the others open.
         */
        override fun close() {
            for (jar in coreJars.values) {
                runCatching { jar.close() }
            }
            coreJars.clear()
            openJar?.let {
                openJar = null
                runCatching { it.close() }
            }
        }
    }

    /**
     * 打开一个会话，供同一批类批量解析用。完成后必须 [Session.close]。
     * 未传入 [view] 时使用 [indexView] 计算。
     *
     * 推荐用法：
     * ```
     * ClassIndexResolver.openSession(ctx).use { session ->
     *     // 所有 resolveFiltered 调用都复用同一批 JarFile
     * }
     * ```
     */
    fun openSession(ctx: PluginContext, view: ContextClassIndex = indexView(ctx)): Session =
        openSession(ctx, view, stateOf(ctx))

    /**
     * The session writes into the context's shared filteredCache, so its accept or reject
     * decisions outlive the session.
     */
    private fun openSession(
        ctx: PluginContext,
        view: ContextClassIndex,
        state: ContextState
    ): Session = Session(ctx, view, state.filteredCache)

    // ========== 清理 ==========

    /**
     * 清除该 [ctx] 的索引解析缓存及 plugin 级的索引缓存。
     *
     * 注意：不会清除 core 索引缓存 —— 它由 core classloader 决定。
     */
    fun clear(ctx: PluginContext) {
        // Dropping the state clears the view, the class set and the filter cache for this context.
        ctx.remove(STATE_KEY)
        clearPluginClassIndexCache(ctx)
    }

    private val CORE_REFLEX_CACHE = ConcurrentHashMap<String, ReflexClass>()
}
