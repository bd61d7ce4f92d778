package melnovia.common.platform

import melnovia.common.platform.service.PlatformAdapter
import melnovia.common.platform.service.PlatformCommand
import melnovia.common.platform.service.PlatformExecutor
import melnovia.common.platform.service.PlatformIO
import melnovia.common.platform.service.PlatformListener

/**
 * 平台服务表：io/executor/listener/command/adapter 各占一槽，每槽为 volatile 字段
 */
data class PlatformServices(
    @Volatile var io: PlatformIO? = null,
    @Volatile var executor: PlatformExecutor? = null,
    @Volatile var listener: PlatformListener? = null,
    @Volatile var command: PlatformCommand? = null,
    @Volatile var adapter: PlatformAdapter? = null
)
