/*
 * A thread-local current plugin context, set only for the span of runWith.
 */
package melnovia.common.runtime

/**
 * 当前线程的插件作用域：runWith 可嵌套，结束（含异常）后恢复外层 context
 */
object ScopedContext {

    private val current = ThreadLocal<PluginContext?>()

    fun currentOrNull(): PluginContext? = current.get()

    fun <T> runWith(ctx: PluginContext, block: () -> T): T {
        val previous = current.get()
        current.set(ctx)
        try {
            return block()
        } finally {
            // Restoring the previous value, null included, keeps the inner context from leaking
            // out.
            current.set(previous)
        }
    }
}
