package com.pelvevan.utils

import kotlinx.coroutines.CoroutineScope

/**
 * Runs [block] on the calling thread until it completes (the mains start with it).
 */
fun <T> runBlocking(block: suspend CoroutineScope.() -> T): T = kotlinx.coroutines.runBlocking(block = block)

/**
 * True on a Mac, whose shortcuts use Cmd (and Cmd+Ctrl+F for full screen) instead of Ctrl and F11.
 */
fun hasMacKeyboard(): Boolean = System.getProperty("os.name").orEmpty().startsWith("Mac")
