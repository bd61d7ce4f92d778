/*
 * Stage names that MelnoVia records per context and that PlatformSession.lifeCycle takes.
 */
package melnovia.common

/**
 * 插件生命周期阶段，按声明顺序推进
 */
enum class LifeCycle {
    CONST, INIT, LOAD, ENABLE, ACTIVE, DISABLE
}
