package com.pelvevan.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

fun Float.toRadians(): Double = Math.toRadians(toDouble())

/**
 * [px] screen pixels in dp.
 */
@Composable
fun asDp(px: Float): Dp = with(LocalDensity.current) { px.toDp() }

/**
 * A price in gold pieces, e.g. 50,000 gp.
 */
fun formatCurrency(price: Int): String = "%,d gp".format(price)

/**
 * An enum constant's name as words, e.g. BLITZ_ACTION as Blitz action.
 */
fun Enum<*>.words(): String = name.lowercase().replace('_', ' ').replaceFirstChar(Char::uppercase)
