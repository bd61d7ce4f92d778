/*
 * The core's front door: logging with MessageFormat placeholders, and the record of the lifecycle
 * stage that each plugin context has reached, kept on the context itself.
 */
package melnovia.common

import java.text.MessageFormat
import java.util.logging.Level
import java.util.logging.Logger
import melnovia.common.runtime.ContextKey
import melnovia.common.runtime.PluginContext

object MelnoVia {

    private val logger = Logger.getLogger("melnovia")

    private val STAGE_KEY = ContextKey.of<Array<LifeCycle?>>("MelnoVia.stage")

    fun warning(message: String, vararg args: Any?) {
        logger.warning(MessageFormat.format(message, *args))
    }

    fun warning(throwable: Throwable, message: String, vararg args: Any?) {
        logger.log(Level.WARNING, MessageFormat.format(message, *args), throwable)
    }

    /**
     * 记录 [ctx] 已到达的阶段，插件与宿主可用 [stageOf] 读取
     */
    fun lifeCycle(stage: LifeCycle, ctx: PluginContext) {
        ctx.getOrPut(STAGE_KEY) { arrayOfNulls(1) }[0] = stage
    }

    /** The last stage recorded for [ctx], null before CONST. */
    fun stageOf(ctx: PluginContext): LifeCycle? = ctx.getOrPut(STAGE_KEY) { arrayOfNulls(1) }[0]
}
