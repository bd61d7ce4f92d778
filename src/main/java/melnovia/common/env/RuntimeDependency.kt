/*
 * Dependency declarations on a plugin class, read from its bytes rather than through reflection,
 * so the declaring class need not load before its dependencies are on the loader.
 */
package melnovia.common.env

enum class DependencyScope {
    RUNTIME, COMPILE
}

/** Moves classes and resources under [pattern]'s package to [relocatedPattern]'s. */
data class JarRelocation(val pattern: String, val relocatedPattern: String)

/**
 * 声明一个运行时 Maven 依赖
 * @param test 逗号分隔的探测类，全部存在时跳过
 * @param relocate 成对的 原包名, 新包名
 * @param repository `repo-<name>` 别名或 URL，空为 central
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class RuntimeDependency(
    val value: String,
    val test: String = "",
    val relocate: Array<String> = [],
    val repository: String = "",
    val ignoreOptional: Boolean = true,
    val ignoreException: Boolean = false,
    val transitive: Boolean = true,
    val scopes: Array<DependencyScope> = [DependencyScope.RUNTIME, DependencyScope.COMPILE],
    val external: Boolean = true,
    val excludes: Array<String> = [],
)

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class RuntimeDependencies(val value: Array<RuntimeDependency>)

/**
 * One [RuntimeDependency] as read from class bytes, which hold only the values that were written:
 * an absent one takes the annotation's default, and enum values arrive as names.
 */
class ParsedDependency(private val values: Map<String, Any?>) {

    fun value(): String = values["value"] as String

    fun test(): String = values["test"] as? String ?: ""

    fun relocate(): List<String> = strings("relocate")

    fun repository(): String = values["repository"] as? String ?: ""

    fun ignoreOptional(): Boolean = values["ignoreOptional"] as? Boolean ?: true

    fun ignoreException(): Boolean = values["ignoreException"] as? Boolean ?: false

    fun transitive(): Boolean = values["transitive"] as? Boolean ?: true

    fun scopes(): List<DependencyScope> =
        (values["scopes"] as? List<*>)?.map { DependencyScope.valueOf(it.toString()) }
            ?: listOf(DependencyScope.RUNTIME, DependencyScope.COMPILE)

    fun external(): Boolean = values["external"] as? Boolean ?: true

    fun excludes(): List<String> = strings("excludes")

    private fun strings(key: String): List<String> = (values[key] as? List<*>)?.map { it.toString() } ?: emptyList()
}
