/*
 * Lays out a menu page on a paper background: a slanted red title banner with its text drawn
 * through Skia along the slant, Back and Settings buttons over the banner, a centre area for the
 * caller's content, and a 48dp red footer. MenuScreenWithTitle passes its title and
 * textBottomPadding to MenuTitleBar, and sends button clicks to the view model. The page image is
 * the last child of the outer Box, so it is drawn over everything else.
 */
package com.pelvevan.ui.menu

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.pelvevan.shared.generated.resources.Res
import com.pelvevan.shared.generated.resources.almerex_icon_menu_back
import com.pelvevan.shared.generated.resources.almerex_icon_menu_settings
import com.pelvevan.ui.game.view.AlmerexTheme
import com.pelvevan.ui.game.view.utils.paperBackground
import com.pelvevan.ui.game.viewmodel.MenuViewModel
import com.pelvevan.ui.menu.intro.createGrayscaleNoiseShader
import com.pelvevan.ui.menu.intro.loadAlmerexFont
import com.pelvevan.ui.utils.containsBelowBaselineChars
import com.pelvevan.ui.utils.jsp
import org.jetbrains.skia.TextLine
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.tan

@Composable
fun MenuScreenWithTitle(
    menuViewModel: MenuViewModel,
    title: String,
    textBottomPadding: Dp = 0.dp,
    pageImage: @Composable BoxScope.() -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .paperBackground(AlmerexTheme.rulebookPaper),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The banner and the button row share one Box, so the buttons sit over the banner's
            // top-left area instead of stacking below it.
            Box(contentAlignment = Alignment.TopStart) {
                // Takes a fifth of the height the Column still offers, so the banner scales with
                // the screen.
                MenuTitleBar(
                    modifier = Modifier
                        .fillMaxHeight(0.2f)
                        .fillMaxWidth(),
                    title = title,
                    textBottomPadding = textBottomPadding
                )

                Row(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 16.dp, top = 4.dp, end = 8.dp, bottom = 16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    TopbarButton(
                        icon = Res.drawable.almerex_icon_menu_back,
                        title = "Back",
                        onClick = { menuViewModel.backToLastScreen() }
                    )
                    // The weighted spacer takes the Row's leftover width, which pushes Settings to
                    // the end opposite Back.
                    Spacer(modifier = Modifier.weight(1f))
                    TopbarButton(
                        icon = Res.drawable.almerex_icon_menu_settings,
                        title = "Settings",
                        onClick = { menuViewModel.openSettings(true) }
                    )
                }
            }

            // weight(1f) gives the content all the height left after the banner and the fixed 48dp
            // footer, and centres it there.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .weight(1f),
                contentAlignment = Alignment.Center
            ) {
                content()
            }

            // Red bar along the bottom of the page
            Row(
                modifier = Modifier
                    .height(48.dp)
                    .fillMaxWidth()
                    .paperBackground(AlmerexTheme.rulebookRed),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
            }
        }

        // Page image, drawn on top of the menu content
        pageImage()
    }
}

@Composable
fun MenuTitleBar(
    modifier: Modifier,
    title: String,
    fontSize: TextUnit = 104.jsp,
    textBottomPadding: Dp = 0.dp,
    textPaddingLeft: Dp = 32.dp,
) {
    val textMeasurer = rememberTextMeasurer()
    val skiaFont = loadAlmerexFont()
    // The banner is a quadrilateral whose bottom edge rises from left to right; the title is
    // rotated onto that edge.
    Canvas(modifier = modifier) {
        val grayscaleShader = createGrayscaleNoiseShader()

        // Draw a single red slanted background for the title
        val grayscaleOverlayBrush = ShaderBrush(grayscaleShader)
        val path = Path().apply {
            moveTo(0f, 0f)
            lineTo(size.width, 0f)
            // The right edge stops at about 57% of the height while the left edge reaches the
            // bottom. With a height of 200px the right corner sits at y≈114.3.
            lineTo(size.width, size.height * 0.5714286f)
            lineTo(0f, size.height)
            close()
        }
        // Three passes over one path: solid red, then grey noise at 30% alpha, then red at 50%
        // alpha to tint the noise back towards red.
        drawPath(
            path = path,
            color = AlmerexTheme.rulebookRed
        )
        drawPath(
            path = path,
            brush = grayscaleOverlayBrush,
            alpha = 0.3f
        )
        drawPath(
            path = path,
            color = AlmerexTheme.rulebookRed.copy(alpha = 0.5f),
        )

        // Draw the title text using the Skia API
        val paint = Paint().apply {
            color = AlmerexTheme.rulebookOrange
            isAntiAlias = true
        }
        val skiaPaint = paint.asFrameworkPaint()
        // The TextUnit is converted to pixels and set on the font object before the TextLine is
        // built from it.
        skiaFont.size = fontSize.toPx()

        // Angle of the slanted bottom edge; the text is rotated and skewed to follow it
        val yShift = size.height - (size.height * 0.5714286f)
        val angleRadians = atan(yShift / size.width)
        val angleDegrees = (angleRadians * 180 / PI).toFloat()
        // The horizontal skew uses the tangent of the same angle (≈−0.107 in the example), so
        // glyph tops shift against their baselines in proportion to the edge's slope.
        val xSkew = tan(-angleRadians)
        val ySkew = 0f

        // Padding to apply to the text to align it within the slightly angled Canvas
        // The offset depends on the text comes with chars below the baseline or not
        // since this will push the text deeper into the angled canvas
        val xOffset = textPaddingLeft.toPx()
        // Titles with descenders are lifted 24dp instead of 16dp, so the parts below the baseline
        // stay inside the red shape.
        val yOffset = if (containsBelowBaselineChars(title)) 24.dp.toPx() else 16.dp.toPx()
        // Apply rotation and skewing to the canvas and draw the text
        val skiaCanvas = drawContext.canvas.nativeCanvas
        // save/restore keeps the translate, rotate and skew from affecting later drawing on this
        // canvas.
        skiaCanvas.save()
        // Moves the origin to the bottom-left corner, raised by textBottomPadding, so the rotation
        // pivots where the slanted edge starts.
        skiaCanvas.translate(0F, size.height - textBottomPadding.toPx())
        skiaCanvas.rotate(-angleDegrees)
        skiaCanvas.skew(xSkew, ySkew)
        // Negative y is upward in the rotated frame, so the baseline is drawn yOffset above the
        // edge and xOffset in from the left.
        skiaCanvas.drawTextLine(TextLine.make(title, skiaFont), xOffset, -yOffset, skiaPaint)
        skiaCanvas.restore()
    }
}
