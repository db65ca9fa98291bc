package de.zalrarix.core.config

/**
 * Name, maker and build of a released program, in the order its release configuration lists them.
 */
data class Release(
    val appName: String,
    val vendor: String,
    val copyright: String,
    val version: String,
    val build: String,
    val os: String,
    val arch: String,
)
