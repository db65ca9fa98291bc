package de.zalrarix.core.files.okio

import okio.FileSystem
import okio.Path

/**
 * The platform's file system.
 */
val SystemFileSystem: FileSystem = FileSystem.SYSTEM

/**
 * The whole file as UTF-8 text.
 */
fun Path.readString(): String = SystemFileSystem.read(this) { readUtf8() }
