package com.pelvevan.ui.menu.intro

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import com.pelvevan.shared.generated.resources.Res
import org.jetbrains.skia.ColorFilter
import org.jetbrains.skia.ColorMatrix
import org.jetbrains.skia.Data
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.Shader

/**
 * The title font, for drawing with Skia; the default typeface until the font file is read.
 */
@Composable
fun loadAlmerexFont(): Font {
    val bytes by produceState<ByteArray?>(null) { value = Res.readBytes("font/trump_town_pro.otf") }
    return remember(bytes) { Font(bytes?.let { FontMgr.default.makeFromData(Data.makeFromBytes(it)) }) }
}

/**
 * Grey noise, laid over the title banner.
 */
fun createGrayscaleNoiseShader(): Shader {
    val third = 1f / 3
    val gray = ColorMatrix(
        third, third, third, 0f, 0f,
        third, third, third, 0f, 0f,
        third, third, third, 0f, 0f,
        0f, 0f, 0f, 0f, 1f,
    )
    return Shader.makeFractalNoise(0.9f, 0.9f, 3, 0f).makeWithColorFilter(ColorFilter.makeMatrix(gray))
}
