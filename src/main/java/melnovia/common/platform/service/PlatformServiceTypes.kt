/*
 * The slots of PlatformServices. The game server's platform layer implements them; the core only
 * starts the executor at ENABLE.
 */
package melnovia.common.platform.service

interface PlatformIO

interface PlatformExecutor {
    fun start()
}

interface PlatformListener

interface PlatformCommand

interface PlatformAdapter
