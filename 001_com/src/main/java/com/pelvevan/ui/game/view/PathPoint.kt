/*
 * File-private data class bundling three Skia points: left, middle, right.
 */
package com.pelvevan.ui.game.view

import org.jetbrains.skia.Point

private data class PathPoint(
    val left: Point,
    val middle: Point,
    val right: Point
)
