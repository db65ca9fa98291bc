package de.zalrarix.core.logging

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * A logger whose messages are built lazily: `debug { }`, `warn { }`, `error { }`, `error(t) { }`.
 */
typealias Logger = KLogger

/**
 * A logger named after the class (or file class) that calls this function.
 */
fun logging(): Logger {
    val caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk { frames ->
        frames.skip(1).findFirst().map { it.declaringClass.name }.orElse("de.zalrarix")
    }
    return KotlinLogging.logger(caller.removeSuffix("\$Companion"))
}
